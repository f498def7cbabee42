/*
 * Migrates every user table from one JDBC connection to another: migrar lists the source tables
 * sorted by name, asks the DialectoDdl for each table's DDL, optionally drops the destination
 * table, creates it, copies the rows and runs the dialect's identity reset.
 * copiarTabelaEmTransacao wraps copiarTabela in one destination transaction, and copiarTabela
 * streams a SELECT * into batched INSERTs. Each table runs in its own try, so a failure goes to
 * the text report and the loop moves on; across tables only the report, the row total and the set
 * of tables created in this run are shared.
 */
package br.com.mellania.sistema.migrador.model;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Nucleo de migracao, sem dependencia do Swing.
 *
 * Fluxo:
 *   1. lista as tabelas do usuario na origem;
 *   2. recria cada tabela no destino conforme o {@link DialectoDdl};
 *   3. copia os dados dentro de uma transacao por tabela;
 *   4. reinicia a identidade da tabela no destino, quando o dialeto pede.
 *
 * Falha de uma tabela e' isolada (rollback so' daquela tabela) e
 * registrada no relatorio; as demais continuam sendo migradas.
 */
public class NucleoMigrador {

    /**
     * Rows buffered per JDBC batch; for 1200 rows executeBatch runs at rows 500 and 1000, and the
     * final call sends the remaining 200.
     */
    private static final int LOTE = 500;

    /** Callback opcional de progresso (atualiza a barra na GUI). */
    public interface Progresso {
        /**
         * indice counts from 1 up to total, following the sorted table list.
         */
        void tabelaIniciada(int indice, int total, String tabela);
        /**
         * linhas is -1 when the table failed; a table skipped for having no columns gets no
         * tabelaConcluida call.
         */
        void tabelaConcluida(String tabela, long linhas);
    }

    public String migrar(Connection origem, Connection destino,
            DialectoDdl dialecto, boolean recriarTabelas) throws SQLException {
        return migrar(origem, destino, dialecto, recriarTabelas, null);
    }

    public String migrar(Connection origem, Connection destino,
            DialectoDdl dialecto, boolean recriarTabelas, Progresso progresso) throws SQLException {
        StringBuilder relatorio = new StringBuilder();
        // Counts rows of every committed copy, including tables whose identity reset later failed.
        int totalLinhas = 0;

        List<Tabela> tabelas = listarTabelas(origem);
        // Destination tables created in this run. The same name in another schema is not dropped
        // again, so the copied rows stay and its CREATE reports the clash.
        Set<String> criadas = new HashSet<String>();
        int i = 0;
        for (Tabela t : tabelas) {
            i++;
            if (progresso != null) progresso.tabelaIniciada(i, tabelas.size(), t.nome);
            boolean tabelaCriada = false;
            boolean concluida = false;
            try {
                String ddl = dialecto.criarTabela(origem, t.schema, t.nome);
                // A null DDL means the dialect found no columns, so nothing is run on the
                // destination for this table.
                if (ddl == null) {
                    relatorio.append("PULOU ").append(t.nome).append(": tabela sem colunas\n");
                    continue;
                }
                if (recriarTabelas && !criadas.contains(dialecto.citarTabela(t.nome))) {
                    String drop = dialecto.dropTabela(destino, t.nome);
                    if (drop != null) {
                        try (Statement st = destino.createStatement()) { st.execute(drop); }
                    }
                }
                try (Statement st = destino.createStatement()) { st.execute(ddl); }
                // From here on, a failure before the copy commits drops this new table again.
                tabelaCriada = true;
                criadas.add(dialecto.citarTabela(t.nome));

                int linhas = copiarTabelaEmTransacao(origem, destino, t, dialecto);
                // Once set, a later failure in the identity reset keeps the table and its
                // committed rows, and only an ERRO line is reported.
                concluida = true;
                totalLinhas += linhas;

                // Runs only after the commit; a null statement means the dialect needs no reset.
                String reset = dialecto.reiniciarIdentidade(destino, t.nome);
                if (reset != null) {
                    try (Statement stReset = destino.createStatement()) { stReset.execute(reset); }
                }
                relatorio.append("OK   ").append(t.nome).append(": ").append(linhas).append(" linhas\n");
                if (progresso != null) progresso.tabelaConcluida(t.nome, linhas);
            } catch (SQLException e) {
                // The two flags separate a table never created (nothing to undo) from one whose
                // rows are already committed (kept).
                if (tabelaCriada && !concluida) {
                    desfazerCriacao(destino, dialecto, t.nome);
                }
                relatorio.append("ERRO ").append(t.nome).append(": ").append(e.getMessage()).append("\n");
                if (progresso != null) progresso.tabelaConcluida(t.nome, -1);
            }
        }

        // The table count is the number listed, skipped and failed tables included.
        relatorio.append("\nTotal: ").append(totalLinhas).append(" linhas copiadas em ")
                .append(tabelas.size()).append(" tabelas");
        return relatorio.toString();
    }

    /** Copia uma tabela inteira em uma unica transacao do destino. */
    private int copiarTabelaEmTransacao(Connection origem, Connection destino,
            Tabela t, DialectoDdl dialecto) throws SQLException {
        // The caller's auto-commit mode is restored in finally, whether the copy commits or rolls
        // back.
        boolean autoAnterior = destino.getAutoCommit();
        destino.setAutoCommit(false);
        try {
            int linhas = copiarTabela(origem, destino, t, dialecto);
            destino.commit();
            return linhas;
        } catch (SQLException e) {
            // Undoes batches already sent, then rethrows so migrar reports the table and drops it.
            destino.rollback();
            throw e;
        } finally {
            destino.setAutoCommit(autoAnterior);
        }
    }

    /**
     * Drop errors are swallowed so the cleanup cannot escape the catch in migrar and stop the
     * remaining tables.
     */
    private void desfazerCriacao(Connection destino, DialectoDdl dialecto,
            String tabela) {
        try {
            String drop = dialecto.dropTabela(destino, tabela);
            if (drop != null) {
                try (Statement st = destino.createStatement()) { st.execute(drop); }
            }
        } catch (SQLException ignorada) {
            // limpeza best-effort
        }
    }

    private List<Tabela> listarTabelas(Connection origem) throws SQLException {
        List<Tabela> lista = new ArrayList<Tabela>();
        // Searches all catalogs and schemas for objects of type TABLE only, so views are left out.
        try (ResultSet rs = origem.getMetaData().getTables(null, null, "%", new String[] {"TABLE"})) {
            while (rs.next()) {
                String schema = rs.getString("TABLE_SCHEM");
                String nome = rs.getString("TABLE_NAME");
                // Schemas starting with SYS or named NULLID, compared upper-cased with
                // Locale.ROOT, are skipped; a null schema is kept.
                if (schema != null && (schema.toUpperCase(Locale.ROOT).startsWith("SYS")
                        || "NULLID".equals(schema.toUpperCase(Locale.ROOT)))) {
                    continue; // schemas internos do banco
                }
                lista.add(new Tabela(schema, nome));
            }
        }
        // Sorting compares names only and is stable, so same-named tables from different schemas
        // stay next to each other in metadata order.
        Collections.sort(lista);
        return lista;
    }

    private int copiarTabela(Connection origem, Connection destino,
            Tabela t, DialectoDdl dialecto) throws SQLException {
        // nomes citados preservam o case original
        String origemTabela = nomeOrigemQualificado(t);
        try (Statement stOrigem = origem.createStatement()) {
            try (ResultSet rs = stOrigem.executeQuery("SELECT * FROM " + origemTabela)) {
                ResultSetMetaData md = rs.getMetaData();
                int qtdColunas = md.getColumnCount();
                String[] colunas = new String[qtdColunas];
                // Result-set column labels become the destination column names in SELECT * order,
                // so values are bound by position.
                for (int i = 1; i <= qtdColunas; i++) colunas[i - 1] = md.getColumnLabel(i);

                // For columns A, B, C this builds INSERT INTO <table> (<A>, <B>, <C>) VALUES (?,
                // ?, ?); the destination name carries no schema.
                StringBuilder sql = new StringBuilder("INSERT INTO ")
                        .append(dialecto.citarTabela(t.nome)).append(" (");
                for (int i = 0; i < qtdColunas; i++) {
                    if (i > 0) sql.append(", ");
                    sql.append(dialecto.citarColuna(colunas[i]));
                }
                sql.append(") VALUES (");
                for (int i = 0; i < qtdColunas; i++) {
                    if (i > 0) sql.append(", ");
                    sql.append("?");
                }
                sql.append(")");

                try (PreparedStatement ps = destino.prepareStatement(sql.toString())) {
                    int linhas = 0;
                    while (rs.next()) {
                        for (int i = 1; i <= qtdColunas; i++) {
                            ps.setObject(i, normalizar(rs.getObject(i)));
                        }
                        ps.addBatch();
                        linhas++;
                        if (linhas % LOTE == 0) ps.executeBatch();
                    }
                    // Sends the remainder below LOTE; an empty table batches nothing and returns
                    // 0.
                    ps.executeBatch();
                    return linhas;
                }
            }
        }
    }

    private String nomeOrigemQualificado(Tabela t) {
        // With schema APP and table Cliente this yields "APP"."Cliente"; a null or empty schema
        // leaves only the quoted name.
        if (t.schema != null && !t.schema.isEmpty()) {
            return "\"" + t.schema + "\".\"" + t.nome + "\"";
        }
        return "\"" + t.nome + "\"";
    }

    /** Converte CLOB/BLOB em valores JDBC simples (String/byte[]). */
    private Object normalizar(Object valor) throws SQLException {
        // The whole LOB is read into memory from position 1, the first JDBC position, with its
        // length cast to int.
        if (valor instanceof Clob) {
            Clob clob = (Clob) valor;
            return clob.getSubString(1, (int) clob.length());
        }
        if (valor instanceof Blob) {
            Blob blob = (Blob) valor;
            return blob.getBytes(1, (int) blob.length());
        }
        // Any other value, null included, is bound exactly as getObject returned it.
        return valor;
    }

    private static class Tabela implements Comparable<Tabela> {
        private final String schema;
        private final String nome;

        private Tabela(String schema, String nome) {
            this.schema = schema;
            this.nome = nome;
        }

        @Override
        public int compareTo(Tabela outra) {
            // Ordering uses only the table name; the schema plays no part.
            return this.nome.compareTo(outra.nome);
        }
    }
}
