package br.com.mellania.sistema.migrador.model;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Gera o DDL do MySQL a partir dos metadados das tabelas de origem.
 */
public class DialectoDdlMysql implements DialectoDdl {

    @Override
    public String criarTabela(Connection origem, String schema, String tabela) throws SQLException {
        List<ColunaInfo> colunas = new ArrayList<>();
        // Columns come back in ORDINAL_POSITION order, so the generated DDL keeps the source
        // column order.
        try (ResultSet rs = origem.getMetaData().getColumns(null, schema, tabela, "%")) {
            while (rs.next()) {
                colunas.add(new ColunaInfo(
                        rs.getString("COLUMN_NAME"),
                        rs.getInt("DATA_TYPE"),
                        rs.getInt("COLUMN_SIZE"),
                        rs.getInt("DECIMAL_DIGITS"),
                        rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls,
                        "YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT"))));
            }
        }
        // Returns null when the metadata lists no columns for this schema/table, so callers must
        // check for null before executing.
        if (colunas.isEmpty()) {
            return null;
        }

        List<String> chavesPrimarias = chavesPrimarias(origem, schema, tabela);

        // MySQL's 65,535-byte limit is for the whole row, null flags included. Each column is
        // given up to 16 bytes (a CHAR 4 per character more, a VARCHAR the 12 of a TEXT), and the
        // VARCHARs share what is left.
        long bytesLivres = 65535 - (colunas.size() + 7) / 8;
        for (ColunaInfo coluna : colunas) {
            bytesLivres -= coluna.tipo == Types.VARCHAR
                    ? 12 : 16 + (coluna.tipo == Types.CHAR ? 4L * coluna.tamanho : 0);
        }

        StringBuilder ddl = new StringBuilder();
        ddl.append("CREATE TABLE `").append(nomeTabela(tabela)).append("` (\n");

        for (int i = 0; i < colunas.size(); i++) {
            ColunaInfo coluna = colunas.get(i);
            String tipo = tipoMysql(coluna);
            // A VARCHAR that no longer fits in the row becomes TEXT, which is stored apart.
            if (tipo.startsWith("VARCHAR")) {
                if (4L * coluna.tamanho + 2 - 12 > bytesLivres) {
                    tipo = "TEXT";
                } else {
                    bytesLivres -= 4L * coluna.tamanho + 2 - 12;
                }
            }
            ddl.append("  `").append(nomeColuna(coluna.nome)).append("` ").append(tipo);
            if (coluna.autoIncremento) {
                ddl.append(" AUTO_INCREMENT");
            }
            if (coluna.naoNulo) {
                ddl.append(" NOT NULL");
            }
            // The last column gets no trailing comma, because the key clause below adds its own
            // leading comma.
            if (i < colunas.size() - 1) {
                ddl.append(",");
            }
            ddl.append("\n");
        }

        if (!chavesPrimarias.isEmpty()) {
            // The leading comma joins this clause to the last column line.
            ddl.append(", PRIMARY KEY (");
            for (int i = 0; i < chavesPrimarias.size(); i++) {
                if (i > 0) {
                    ddl.append(", ");
                }
                ddl.append("`").append(nomeColuna(chavesPrimarias.get(i))).append("`");
            }
            ddl.append(")\n");
        }

        ddl.append(") ENGINE=InnoDB DEFAULT CHARACTER SET utf8mb4");
        return ddl.toString();
    }

    @Override
    public String citarTabela(String nome) {
        return "`" + nomeTabela(nome) + "`";
    }

    @Override
    public String dropTabela(Connection destino, String nome) {
        // IF EXISTS evita erro quando a tabela ainda nao existe.
        return "DROP TABLE IF EXISTS " + citarTabela(nome);
    }

    @Override
    public String reiniciarIdentidade(Connection destino, String nome) throws SQLException {
        // So ha o que reiniciar se a tabela tiver coluna autoincremento.
        String coluna = colunaIdentidade(destino, nome);
        if (coluna == null) {
            return null;
        }
        Long maximo = valorMaximo(destino, nome, coluna);
        if (maximo == null) {
            return null;
        }
        // O valor de AUTO_INCREMENT e montado inline a partir do MAX() lido no destino.
        return "ALTER TABLE " + citarTabela(nome) + " AUTO_INCREMENT = " + (maximo + 1);
    }

    /** Retorna o nome da coluna com AUTO_INCREMENT na tabela, ou null se nao houver. */
    private String colunaIdentidade(Connection conexao, String nome) throws SQLException {
        // Only the table as created here, in the connection's database.
        try (ResultSet rs = conexao.getMetaData().getColumns(conexao.getCatalog(), null, nomeTabela(nome), "%")) {
            while (rs.next()) {
                if ("YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT"))) {
                    return rs.getString("COLUMN_NAME");
                }
            }
        }
        return null;
    }

    private Long valorMaximo(Connection conexao, String nome, String coluna) throws SQLException {
        try (Statement statement = conexao.createStatement();
             ResultSet rs = statement.executeQuery(
                     "SELECT MAX(" + citarColuna(coluna) + ") FROM " + citarTabela(nome))) {
            // MAX() is NULL on an empty table, which is reported as null here rather than as 0.
            return rs.next() && rs.getObject(1) != null ? rs.getLong(1) : null;
        }
    }

    @Override
    public String citarColuna(String nome) {
        return "`" + nomeColuna(nome) + "`";
    }

    private String nomeTabela(String nome) {
        // Locale.ROOT keeps the lower-casing independent of the JVM locale. CREATE, DROP and ALTER
        // all pass through here, so they name the same table.
        return nome.toLowerCase(Locale.ROOT);
    }

    private String nomeColuna(String nome) {
        return nome.toLowerCase(Locale.ROOT);
    }

    private List<String> chavesPrimarias(Connection origem, String schema, String tabela) throws SQLException {
        // getPrimaryKeys orders rows by column name, not key position. The TreeMap on KEY_SEQ
        // restores key order: seq 2 "B" and seq 1 "A" give [A, B].
        Map<Short, String> ordem = new TreeMap<>();
        try (ResultSet rs = origem.getMetaData().getPrimaryKeys(null, schema, tabela)) {
            while (rs.next()) {
                ordem.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
        }
        return new ArrayList<>(ordem.values());
    }

    private String tipoMysql(ColunaInfo coluna) {
        switch (coluna.tipo) {
            case Types.BOOLEAN:
            case Types.BIT:
                return "BOOLEAN";
            case Types.TINYINT:
            case Types.SMALLINT:
                return "SMALLINT";
            case Types.INTEGER:
                return "INT";
            case Types.BIGINT:
                return "BIGINT";
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return "DOUBLE";
            case Types.DECIMAL:
            case Types.NUMERIC:
                // Example: size 10 with 2 digits gives DECIMAL(10,2); with 0 digits it gives
                // DECIMAL(10).
                return coluna.digitos > 0
                        ? "DECIMAL(" + coluna.tamanho + "," + coluna.digitos + ")"
                        : "DECIMAL(" + coluna.tamanho + ")";
            case Types.CHAR:
                return "CHAR(" + coluna.tamanho + ")";
            case Types.VARCHAR:
                // utf8mb4 uses up to 4 bytes per character, and 16383 × 4 = 65532 fits under
                // MySQL's 65,535-byte row limit. A size of 0 or above that limit falls back to
                // TEXT, and criarTabela turns to TEXT the VARCHARs that the row can't hold.
                return coluna.tamanho > 0 && coluna.tamanho <= 16383
                        ? "VARCHAR(" + coluna.tamanho + ")" : "TEXT";
            case Types.LONGVARCHAR:
                return "TEXT";
            case Types.CLOB:
                return "LONGTEXT";
            case Types.DATE:
                return "DATE";
            case Types.TIME:
                return "TIME";
            case Types.TIMESTAMP:
                // The precision of 6 keeps microsecond fractions of the source timestamps.
                return "DATETIME(6)";
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return "LONGBLOB";
            default:
                // Any type not listed above is stored as text.
                return "LONGTEXT";
        }
    }

    private static class ColunaInfo {
        private final String nome;
        private final int tipo;
        private final int tamanho;
        private final int digitos;
        private final boolean naoNulo;
        private final boolean autoIncremento;

        private ColunaInfo(String nome, int tipo, int tamanho, int digitos, boolean naoNulo,
                           boolean autoIncremento) {
            this.nome = nome;
            this.tipo = tipo;
            this.tamanho = tamanho;
            this.digitos = digitos;
            this.naoNulo = naoNulo;
            this.autoIncremento = autoIncremento;
        }
    }
}
