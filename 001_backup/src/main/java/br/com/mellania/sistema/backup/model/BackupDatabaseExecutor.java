/*
 * Backs up and restores a MySQL database by running the external mysqldump and mysql programs,
 * which EncontrarUtilitarioMysql locates, with settings read from the BackupDatabaseConfiguracao
 * the executor holds. A backup dumps the database to a temporary .sql file, checks that the file
 * is not empty, deflates it into a single-entry zip in the destination folder and returns a text
 * report. A restore extracts the first file entry of a zip into a temporary .sql and streams it
 * into mysql's standard input. Both paths delete the temporary file in a finally block and report
 * status and percentages through an optional Progresso callback, which may be null.
 */
package br.com.mellania.sistema.backup.model;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Gera e restaura cópias compactadas do banco MySQL usando os utilitários
 * embarcados em "mysql_server_8.0/bin":
 *
 *   - backup:     mysqldump -> dump.sql -> .zip
 *   - restauração: .zip -> dump.sql -> mysql
 *
 * Os arquivos .zip são comprimidos de verdade (Deflate).
 */
public class BackupDatabaseExecutor {

    /** Tamanho do buffer usado na cópia/compressão de arquivos. */
    private static final int TAMANHO_BUFFER = 8192;

    /**
     * Read on every call and never changed here; getCaminho means the destination folder for a
     * backup but the zip file itself for a restore.
     */
    private final BackupDatabaseConfiguracao configuracao;

    public BackupDatabaseExecutor(BackupDatabaseConfiguracao configuracao) {
        this.configuracao = configuracao;
    }

    /** Recebe atualizações de progresso do backup/restauração. */
    public interface Progresso {
        /**
         * Receives a text step; publicar sends it before any percentage given in the same call.
         */
        void status(String mensagem);

        /**
         * Receives values from 0 to 100; publicar drops negative values, and copiarComProgresso
         * calls this only when the value changes.
         */
        void progresso(int percentual);
    }

    // ---------------------------------------------------------------------
    // Backup
    // ---------------------------------------------------------------------

    /** Executa o backup sem acompanhar progresso. */
    public String executarBackup() throws Exception {
        // With a null callback, publicar and copiarComProgresso skip every notification.
        return executarBackup(null);
    }

    /**
     * Steps run in a fixed order: locate mysqldump, validate and create the folder, dump, check
     * size, compress, then report. A missing tool or an empty dump throws IllegalStateException, a
     * bad path throws IllegalArgumentException, and I/O or process failures throw IOException.
     */
    public String executarBackup(Progresso progresso) throws Exception {
        // A percentage of -1 sends only the text and leaves the bar where it is.
        publicar(progresso, "Localizando o utilitário mysqldump...", -1);

        String mysqldump = EncontrarUtilitarioMysql.mysqldump();
        if (mysqldump == null) {
            throw new IllegalStateException(mensagemUtilitarioNaoEncontrado("mysqldump"));
        }

        // Validation runs before mkdirs, so an existing regular file at this path is rejected
        // instead of being mistaken for a folder.
        String erroCaminho = validarCaminhoDestino(configuracao.getCaminho());
        if (erroCaminho != null) {
            throw new IllegalArgumentException(erroCaminho);
        }

        File pastaDestino = new File(configuracao.getCaminho());
        // The exists check comes first because mkdirs returns false for a folder that is already
        // there; mkdirs also creates missing parents.
        if (!pastaDestino.exists() && !pastaDestino.mkdirs()) {
            throw new IOException("Não foi possível criar a pasta de destino: " + configuracao.getCaminho());
        }

        // The dump goes to the system temp directory, not the destination, so only the zip ever
        // appears there; the fixed prefix keeps createTempFile's three-character minimum even with
        // an empty database name.
        File sqlTemporario = File.createTempFile(
                "backup_" + configuracao.getMysqlBanco() + "_", ".sql");
        // FileOutputStream in compactar overwrites any existing file of this name.
        File zipFinal = new File(pastaDestino, configuracao.nomeArquivoBackup());

        try {
            // Gera o dump com o mysqldump.
            publicar(progresso, "Gerando o dump do banco '" + configuracao.getMysqlBanco()
                    + "' com o mysqldump...", -1);
            // mysqldump writes straight into this file through --result-file, so its stdout
            // carries only messages.
            gerarDump(mysqldump, sqlTemporario);

            long tamanhoSql = sqlTemporario.length();
            // A zero-byte dump can follow a zero exit code; stopping here keeps an empty zip from
            // being written.
            if (tamanhoSql == 0) {
                throw new IllegalStateException("O mysqldump gerou um arquivo vazio. "
                        + "Verifique se o banco existe e se as credenciais estão corretas.");
            }

            // (10 a 95% do progresso) Compacta o dump de verdade em .zip.
            publicar(progresso, "Compactando o dump em .zip...", 10);
            // The band ends at 95 so that the final publicar can take the bar to 100.
            compactar(sqlTemporario, zipFinal, progresso, 10, 95);

            StringBuilder relatorio = new StringBuilder();
            relatorio.append("Backup concluído com sucesso.\n");
            relatorio.append("Banco: ").append(configuracao.getMysqlBanco()).append("\n");
            relatorio.append("Arquivo: ").append(zipFinal.getAbsolutePath()).append("\n");
            // legivel formats both sizes, e.g. a 3,145,728-byte dump shows as 3.00 MB.
            relatorio.append("Tamanho do dump: ").append(legivel(tamanhoSql))
                    .append(" | Tamanho do .zip: ").append(legivel(zipFinal.length())).append("\n");
            relatorio.append("Data: ").append(new java.util.Date().toString()).append("\n");

            publicar(progresso, "Backup concluído com sucesso.", 100);
            return relatorio.toString();
        } finally {
            // Runs on success and on any exception; the result of delete is ignored.
            sqlTemporario.delete();
        }
    }

    // ---------------------------------------------------------------------
    // Restauração
    // ---------------------------------------------------------------------

    /** Executa a restauração sem acompanhar progresso. */
    public String executarRestauracao() throws Exception {
        return executarRestauracao(null);
    }

    /**
     * getCaminho must name an existing .zip file. mysql is located first, then the file is
     * checked, then extraction and import run in order.
     */
    public String executarRestauracao(Progresso progresso) throws Exception {
        publicar(progresso, "Localizando o utilitário mysql...", -1);

        String mysql = EncontrarUtilitarioMysql.mysql();
        if (mysql == null) {
            throw new IllegalStateException(mensagemUtilitarioNaoEncontrado("mysql"));
        }

        File zipOrigem = new File(configuracao.getCaminho());
        // isFile rejects both a missing path and a folder, before the extension is looked at.
        if (!zipOrigem.isFile()) {
            throw new IllegalArgumentException("O arquivo de backup informado não existe: "
                    + configuracao.getCaminho());
        }

        // Locale.ROOT keeps the lower-casing free of locale rules, so "BACKUP.ZIP" is accepted as
        // well.
        if (!configuracao.getCaminho().toLowerCase(Locale.ROOT).endsWith(".zip")) {
            throw new IllegalArgumentException("Selecione um arquivo de backup com extensão .zip.");
        }

        File sqlTemporario = File.createTempFile(
                "restaurar_" + configuracao.getMysqlBanco() + "_", ".sql");

        try {
            // (5 a 20% do progresso) Extrai o dump SQL de dentro do .zip.
            publicar(progresso, "Extraindo o backup do arquivo .zip...", 5);
            // Extraction fills the 5 to 20 band of the bar.
            descompactar(zipOrigem, sqlTemporario, progresso, 5, 20);

            long tamanhoSql = sqlTemporario.length();
            // A zip whose first file entry holds no bytes stops here, before mysql is started.
            if (tamanhoSql == 0) {
                throw new IOException("O backup extraído está vazio ou não é um dump válido.");
            }

            // (20 a 95% do progresso) Importa o dump no banco com o mysql.
            publicar(progresso, "Importando os dados para o banco '" + configuracao.getMysqlBanco()
                    + "' com o mysql (pode demorar)...", 20);
            // The import takes the 20 to 95 band, sized by bytes written to mysql.
            importarSql(mysql, sqlTemporario, progresso, 20, 95);

            StringBuilder relatorio = new StringBuilder();
            relatorio.append("Restauração concluída com sucesso.\n");
            relatorio.append("Banco: ").append(configuracao.getMysqlBanco()).append("\n");
            relatorio.append("Arquivo de origem: ").append(zipOrigem.getAbsolutePath()).append("\n");
            relatorio.append("Data: ").append(new java.util.Date().toString()).append("\n");

            publicar(progresso, "Restauração concluída com sucesso.", 100);
            return relatorio.toString();
        } finally {
            sqlTemporario.delete();
        }
    }

    // ---------------------------------------------------------------------
    // Validação. Retorna null quando válido.
    // ---------------------------------------------------------------------

    static String validarCaminhoDestino(String caminho) {
        // Returns null when the path is usable, otherwise a message; null, empty and
        // whitespace-only input all get the same message.
        if (caminho == null || caminho.trim().isEmpty()) {
            return "Informe a pasta de destino do backup.";
        }

        File pasta = new File(caminho.trim());
        // A path that does not exist passes, because executarBackup creates it.
        if (pasta.exists() && !pasta.isDirectory()) {
            return "O caminho de destino do backup deve ser uma pasta.";
        }

        return null;
    }

    // ---------------------------------------------------------------------
    // Compactação / descompactação (.zip real, DEFLATED)
    // ---------------------------------------------------------------------

    /** Compacta o dump SQL em um .zip contendo uma única entrada "backup.sql". */
    static void compactar(File sql, File zip, Progresso progresso, int de, int ate) throws IOException {
        // Resources close in reverse order, so the ZipOutputStream closes before the
        // FileOutputStream under it and writes the zip's central directory on close.
        try (ZipOutputStream saida = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)));
             InputStream entrada = new FileInputStream(sql)) {

            // The highest Deflater level trades speed for a smaller zip; entries use DEFLATED, the
            // ZipOutputStream default.
            saida.setLevel(java.util.zip.Deflater.BEST_COMPRESSION);
            // descompactar does not check this name; it takes the first non-directory entry,
            // whatever it is called.
            saida.putNextEntry(new ZipEntry("backup.sql"));
            // The total is the size of the uncompressed dump, so the percentage follows bytes read
            // from the .sql.
            copiarComProgresso(entrada, saida, sql.length(), progresso, de, ate);
            saida.closeEntry();
        }
    }

    /** Extrai a primeira entrada do .zip (o dump SQL) para o arquivo informado. */
    static void descompactar(File zip, File sql, Progresso progresso, int de, int ate) throws IOException {
        // The reader reads only the first file entry; any later entries are ignored.
        try (ZipInputStream entrada = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
             OutputStream saida = new BufferedOutputStream(new FileOutputStream(sql))) {

            ZipEntry item;
            boolean encontrou = false;
            while ((item = entrada.getNextEntry()) != null) {
                if (item.isDirectory()) {
                    continue;
                }
                // getSize() is -1 when the local header does not record the size. In that case the
                // whole zip length is used as the progress total, and copiarComProgresso holds the
                // percentage at ate once the extracted data outgrows it.
                long estimativa = item.getSize() > 0 ? item.getSize() : zip.length();
                // ZipInputStream.read returns -1 at the end of the current entry, so only this
                // entry's bytes are copied.
                copiarComProgresso(entrada, saida, estimativa, progresso, de, ate);
                encontrou = true;
                break;
            }

            // Reached when the zip has no entries or only directory entries.
            if (!encontrou) {
                throw new IOException("O arquivo .zip selecionado não contém um backup válido.");
            }
        }
    }

    /** Compacta um conteúdo SQL em um .zip com uma entrada "backup.sql". */
    static void compactarSql(String conteudo, File zip) throws IOException {
        // Same layout as compactar, a single "backup.sql" entry at the highest level, but from a
        // string encoded as UTF-8 and with no progress.
        try (ZipOutputStream saida = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)))) {
            saida.setLevel(java.util.zip.Deflater.BEST_COMPRESSION);
            saida.putNextEntry(new ZipEntry("backup.sql"));
            saida.write(conteudo.getBytes(StandardCharsets.UTF_8));
            saida.closeEntry();
        }
    }

    /** Lê o conteúdo SQL da primeira entrada de um .zip. */
    static String descompactarSql(File zip) throws IOException {
        try (ZipInputStream entrada = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            ZipEntry item;
            while ((item = entrada.getNextEntry()) != null) {
                if (item.isDirectory()) {
                    continue;
                }
                // The whole entry is held in memory, so its size is bounded by the heap.
                ByteArrayOutputStream memoria = new ByteArrayOutputStream();
                byte[] buffer = new byte[TAMANHO_BUFFER];
                int lidos;
                while ((lidos = entrada.read(buffer)) != -1) {
                    memoria.write(buffer, 0, lidos);
                }
                // Decoded as UTF-8, matching compactarSql.
                return new String(memoria.toByteArray(), StandardCharsets.UTF_8);
            }
        }

        // Reached only when no file entry was found before the end of the zip.
        throw new IOException("O arquivo .zip selecionado não contém um backup válido.");
    }

    // ---------------------------------------------------------------------
    // Execução externa: mysqldump (gera o dump) e mysql (importa o dump).
    // ---------------------------------------------------------------------

    private void gerarDump(String mysqldump, File saida) throws IOException, InterruptedException {
        // Each option is a separate list element handed to ProcessBuilder, so no shell parses the
        // values and spaces in them need no quoting.
        List<String> comando = new ArrayList<>();
        comando.add(mysqldump);
        comando.add("--host=" + configuracao.getMysqlServidor());
        comando.add("--port=" + configuracao.getMysqlPorta());
        comando.add("--user=" + configuracao.getMysqlUsuario());
        // Sem a senha na linha de comando; passada por MYSQL_PWD no ambiente.
        comando.add("--default-character-set=utf8mb4");
        // --single-transaction dumps InnoDB tables from one consistent snapshot without locking
        // them; --routines and --triggers add stored routines and triggers.
        comando.add("--single-transaction");
        comando.add("--routines");
        comando.add("--triggers");
        // --databases makes the dump include CREATE DATABASE and USE statements, which is why
        // importarSql names no database.
        comando.add("--databases");
        comando.add(configuracao.getMysqlBanco());
        comando.add("--result-file=" + saida.getAbsolutePath());

        executarProcesso(comando);
    }

    /**
     * mysql is started with no database argument and relies on the USE statement in the dump to
     * pick the target.
     */
    private void importarSql(String mysql, File sql, Progresso progresso, int de, int ate)
            throws IOException, InterruptedException {
        List<String> comando = new ArrayList<>();
        comando.add(mysql);
        comando.add("--host=" + configuracao.getMysqlServidor());
        comando.add("--port=" + configuracao.getMysqlPorta());
        comando.add("--user=" + configuracao.getMysqlUsuario());
        comando.add("--default-character-set=utf8mb4");

        ProcessBuilder pb = new ProcessBuilder(comando);
        pb.environment().put("MYSQL_PWD", configuracao.getMysqlSenha());
        Process processo = pb.start();

        StringBuilder erro = new StringBuilder();
        StringBuilder saida = new StringBuilder();
        // stderr and stdout are drained on their own threads so that mysql cannot block on a full
        // pipe while this thread writes its stdin.
        Thread leitorErro = new Thread(() -> lerFluxo(processo.getErrorStream(), erro));
        Thread leitorSaida = new Thread(() -> lerFluxo(processo.getInputStream(), saida));
        leitorErro.start();
        leitorSaida.start();

        // Closing the process stdin at the end of this block signals end of input. waitFor must
        // come after it, or mysql keeps waiting for more SQL. A mysql that exits early (wrong
        // password, server down) breaks the write; its exit code and message below tell why.
        IOException falhaNaEscrita = null;
        try (OutputStream saidaProcesso = processo.getOutputStream();
             InputStream entradaSql = new FileInputStream(sql)) {
            // sql.length() is the total, so the percentage follows the bytes written to mysql.
            copiarComProgresso(entradaSql, saidaProcesso, sql.length(), progresso, de, ate);
        } catch (IOException ex) {
            // The write error is held so that the exit code and mysql's message, which say more,
            // are reported first.
            falhaNaEscrita = ex;
        }

        int codigo = processo.waitFor();
        // Joining after waitFor ensures both readers have reached end of stream and finished
        // appending before the builders are read.
        leitorErro.join();
        leitorSaida.join();

        // stderr is preferred; stdout is used only when stderr is blank.
        if (codigo != 0) {
            String detalhe = erro.toString().trim();
            if (detalhe.isEmpty()) {
                detalhe = saida.toString().trim();
            }
            throw new IOException("O mysql falhou na importação (código " + codigo + ")."
                    + adicionarDetalhe(detalhe));
        }
        // Reached only when mysql exited with code 0 but the write had still failed.
        if (falhaNaEscrita != null) {
            throw falhaNaEscrita;
        }
    }

    /**
     * Runs the command to completion without writing its stdin; output is collected on two threads
     * so the child never stalls on a full pipe.
     */
    private void executarProcesso(List<String> comando) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(comando);
        pb.environment().put("MYSQL_PWD", configuracao.getMysqlSenha());
        Process processo = pb.start();

        StringBuilder erro = new StringBuilder();
        StringBuilder saida = new StringBuilder();
        Thread leitorErro = new Thread(() -> lerFluxo(processo.getErrorStream(), erro));
        Thread leitorSaida = new Thread(() -> lerFluxo(processo.getInputStream(), saida));
        leitorErro.start();
        leitorSaida.start();

        // The child's exit code decides failure; output text is used only for the message.
        int codigo = processo.waitFor();
        leitorErro.join();
        leitorSaida.join();

        if (codigo != 0) {
            String detalhe = erro.toString().trim();
            if (detalhe.isEmpty()) {
                detalhe = saida.toString().trim();
            }
            throw new IOException("O comando falhou (código " + codigo + ")." + adicionarDetalhe(detalhe));
        }
    }

    /**
     * Runs on a reader thread until end of stream, decoding UTF-8 and ending each line with '\n'
     * whatever the original line break was.
     */
    private static void lerFluxo(InputStream fluxo, StringBuilder destino) {
        try (BufferedReader leitor = new BufferedReader(
                new InputStreamReader(fluxo, StandardCharsets.UTF_8))) {
            String linha;
            while ((linha = leitor.readLine()) != null) {
                destino.append(linha).append('\n');
            }
        } catch (IOException ignorado) {
            // Falhas de leitura do fluxo do processo são ignoradas.
        }
    }

    // ---------------------------------------------------------------------
    // Utilitários de progresso, mensagens e formatação
    // ---------------------------------------------------------------------

    /** Copia todo o fluxo, reportando progresso proporcional ao total informado. */
    private static void copiarComProgresso(InputStream entrada, OutputStream saida,
                                           long total, Progresso progresso, int de, int ate) throws IOException {
        byte[] buffer = new byte[TAMANHO_BUFFER];
        long lidos = 0;
        // Starting at -1 guarantees the first computed value is sent even when it equals de.
        int ultimoPercentual = -1;
        int lido;

        while ((lido = entrada.read(buffer)) != -1) {
            saida.write(buffer, 0, lido);
            lidos += lido;

            // With no callback or a total of 0, the data is still copied in full, and the division
            // below is never reached.
            if (progresso != null && total > 0) {
                // Example: de 10, ate 95, total 1,000,000 bytes and 500,000 read gives 10 +
                // 500,000 * 85 / 1,000,000 = 52. Multiplying in long before dividing avoids
                // overflow and truncation to 0.
                // A total smaller than the data (an estimate) would pass ate, so the band caps it.
                int percentual = Math.min(ate, de + (int) (lidos * (ate - de) / total));
                // Sending only changes bounds the calls to at most ate - de + 1 per copy.
                if (percentual != ultimoPercentual) {
                    progresso.progresso(percentual);
                    ultimoPercentual = percentual;
                }
            }
        }

        // Pushes buffered bytes to the wrapped stream before the caller closes the entry or the
        // process input.
        saida.flush();
    }

    /**
     * A null status sends no text and a negative percentage sends no value, so callers can update
     * either one alone.
     */
    private static void publicar(Progresso progresso, String status, int percentual) {
        if (progresso == null) {
            return;
        }
        if (status != null) {
            progresso.status(status);
        }
        if (percentual >= 0) {
            progresso.progresso(percentual);
        }
    }

    private static String adicionarDetalhe(String detalhe) {
        // Prefixing a newline puts the child's output on its own line under the summary message.
        return (detalhe == null || detalhe.isEmpty()) ? "" : ("\n" + detalhe);
    }

    private static String mensagemUtilitarioNaoEncontrado(String utilitario) {
        // The message names the tool that was looked for, either mysqldump or mysql.
        return "O utilitário '" + utilitario + "' do MySQL embarcado não foi encontrado.\n"
                + "Verifique se a pasta 'mysql_server_8.0/bin' está junto ao projeto ou ao start.jar.";
    }

    /** Formata um tamanho em bytes de forma legível. */
    private static String legivel(long bytes) {
        // E.g. 500 gives "500 bytes", 1536 gives "1.5 KB" and 3,145,728 gives "3.00 MB";
        // String.format uses the default locale, so the decimal separator may be a comma.
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        }
        return String.format("%.2f MB", bytes / (1024.0 * 1024.0));
    }
}
