/*
 * End-to-end tests against the test MySQL server: each test recreates the teste_backup database
 * with two tables and opens the backup window. Each test then either drives a backup or restore
 * through the form, or calls BackupDatabaseExecutor and ConexaoMysql directly to check their error
 * messages. executarPelaJanela clicks Executar and polls until the window's run flag clears, then
 * returns the report text.
 */
package br.com.mellania.sistema.backup.model;

import static br.com.mellania.sistema.backup.ApoioTeste.*;
import static org.junit.Assert.*;

import br.com.mellania.sistema.backup.controller.BackupDatabaseController;
import br.com.mellania.sistema.backup.view.BackupDatabaseGUI;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Backup e restauração pela janela, no MySQL de teste, e os caminhos de erro. */
public class BackupRestauracaoTest {

    private static final String BANCO = "teste_backup";

    private BackupDatabaseGUI view;
    private File pasta;

    @Before
    public void preparar() throws Exception {
        // Connects with no default database so the test database can be dropped and recreated from
        // scratch before every test.
        try (Connection conexao = conexaoMysql(""); Statement st = conexao.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + BANCO);
            st.execute("CREATE DATABASE " + BANCO);
            st.execute("CREATE TABLE " + BANCO + ".clientes (id INT PRIMARY KEY, nome VARCHAR(80))");
            st.execute("CREATE TABLE " + BANCO + ".pedidos (id INT PRIMARY KEY, valor DECIMAL(10,2))");
            // 2.000 linhas parecidas: o dump comprime bem mais que 6 vezes.
            StringBuilder insert = new StringBuilder("INSERT INTO " + BANCO + ".clientes VALUES ");
            // One multi-row INSERT of 2 000 rows, built as a single statement.
            for (int i = 1; i <= 2000; i++) {
                insert.append(i > 1 ? "," : "").append("(").append(i).append(",'Cliente de teste número ")
                        .append(i).append("')");
            }
            st.execute(insert.toString());
            // These two values sum to 110.40, the total the restore test checks.
            st.execute("INSERT INTO " + BANCO + ".pedidos VALUES (1, 10.50), (2, 99.90)");
        }
        pasta = Files.createTempDirectory("backup").toFile();
        view = abrirJanela(BackupDatabaseGUI.class, () -> new BackupDatabaseController().construir());
    }

    @After
    public void fechar() throws Exception {
        naEdt(view::dispose);
    }

    private String executarPelaJanela(int operacao, String senha, String caminho) throws Exception {
        naEdt(() -> {
            view.jComboBoxOperacao.setSelectedIndex(operacao);
            view.jTextFieldServidor.setText(SERVIDOR);
            view.jTextFieldPorta.setText(PORTA);
            view.jTextFieldBanco.setText(BANCO);
            view.jTextFieldUsuario.setText(USUARIO);
            view.jPasswordFieldSenha.setText(senha);
            view.jTextFieldCaminho.setText(caminho);
            view.jButtonExecutar.doClick();
        });
        // The flag is already on when the click returns, so the operation keeps running off the
        // dispatch thread and is awaited below.
        assertTrue(view.isEmExecucao());
        aguardar(() -> !view.isEmExecucao(), "fim da operação");
        return view.jTextAreaRelatorio.getText();
    }

    @Test
    public void backupGeraZipComODump() throws Exception {
        String relatorio = executarPelaJanela(0, SENHA, pasta.getAbsolutePath());

        assertTrue(relatorio, relatorio.contains("Validando conexão com o MySQL..."));
        assertTrue(relatorio, relatorio.contains("Backup concluído com sucesso."));
        File[] zips = pasta.listFiles();
        assertEquals(1, zips.length);
        // Expected name: backup_teste_backup_ followed by eight digits, an underscore, six digits
        // and .zip.
        assertTrue(zips[0].getName(), zips[0].getName().matches("backup_" + BANCO + "_\\d{8}_\\d{6}\\.zip"));
        assertTrue(relatorio.contains("Arquivo: " + zips[0].getAbsolutePath()));
        try (ZipFile zip = new ZipFile(zips[0])) {
            assertNotNull(zip.getEntry("backup.sql"));
        }
        // Reads the backup.sql entry back as text to check that rows of both tables are in the
        // dump.
        String dump = BackupDatabaseExecutor.descompactarSql(zips[0]);
        assertTrue(dump.contains("INSERT INTO `pedidos`"));
        assertTrue(dump.contains("'Cliente de teste número 2000'"));
    }

    @Test
    public void restauracaoDevolveAsLinhas() throws Exception {
        // The backup is made by calling the executor directly, so only the restore goes through
        // the window.
        new BackupDatabaseExecutor(new BackupDatabaseConfiguracao(SERVIDOR, PORTA, BANCO, USUARIO, SENHA,
                pasta.getAbsolutePath(), BackupDatabaseConfiguracao.Operacao.BACKUP)).executarBackup();
        File zip = pasta.listFiles()[0];
        try (Connection conexao = conexaoMysql(BANCO); Statement st = conexao.createStatement()) {
            // Both tables are dropped so the counts below can only come from the restore.
            st.execute("DROP TABLE clientes, pedidos");
        }

        String relatorio = executarPelaJanela(1, SENHA, zip.getAbsolutePath());

        assertTrue(relatorio, relatorio.contains("Restauração concluída com sucesso."));
        // A finished restore leaves the progress bar at 100.
        assertEquals(100, view.jProgressBar.getValue());
        try (Connection conexao = conexaoMysql(BANCO); Statement st = conexao.createStatement();
             ResultSet rs = st.executeQuery("SELECT (SELECT COUNT(*) FROM clientes), "
                     + "(SELECT SUM(valor) FROM pedidos)")) {
            rs.next();
            assertEquals(2000, rs.getInt(1));
            assertEquals("110.40", rs.getBigDecimal(2).toPlainString());
        }
    }

    @Test
    public void falhaDeConexaoChegaAoRelatorio() throws Exception {
        // A wrong password fails at connection validation, the message reaches the report prefixed
        // with "Falha na operação:", and no zip is written.
        String relatorio = executarPelaJanela(0, "senha errada", pasta.getAbsolutePath());
        assertTrue(relatorio, relatorio.contains(
                "Falha na operação: Acesso negado ao MySQL: usuário ou senha inválidos."));
        assertEquals(0, pasta.listFiles().length);
    }

    @Test
    public void mensagensDaConexao() throws Exception {
        BackupDatabaseConfiguracao config = new BackupDatabaseConfiguracao(SERVIDOR, PORTA, "nao_existe_xyz",
                USUARIO, SENHA, null, BackupDatabaseConfiguracao.Operacao.BACKUP);
        assertEquals("O banco 'nao_existe_xyz' não existe no servidor MySQL.", ConexaoMysql.verificarBanco(config));
        // verificarBanco and verificarServidor return an error message, or null when the check
        // passes: here the server is reachable even though the database is missing.
        assertNull(ConexaoMysql.verificarServidor(config));

        int portaLivre;
        // Port 0 asks the system for a free port; the socket is closed at once, so nothing listens
        // there when the connection is tried.
        try (ServerSocket socket = new ServerSocket(0)) {
            portaLivre = socket.getLocalPort();
        }
        config.setMysqlPorta(String.valueOf(portaLivre));
        assertTrue(ConexaoMysql.verificarServidor(config).startsWith(
                "Não foi possível conectar ao servidor MySQL em " + SERVIDOR + ":" + portaLivre + "."));
    }

    @Test
    public void errosDoExecutor() throws Exception {
        File arquivo = new File(pasta, "arquivo.txt");
        Files.write(arquivo.toPath(), "texto".getBytes(StandardCharsets.UTF_8));
        // An existing plain file as backup destination is rejected because it is not a folder.
        assertEquals("O caminho de destino do backup deve ser uma pasta.", erroDoExecutor(true, arquivo.getPath()));
        assertEquals("O arquivo de backup informado não existe: " + pasta + "/falta.zip",
                erroDoExecutor(false, pasta + "/falta.zip"));
        // An existing .txt file is refused for restore for lacking the .zip extension.
        assertEquals("Selecione um arquivo de backup com extensão .zip.", erroDoExecutor(false, arquivo.getPath()));

        File soPasta = new File(pasta, "so_pasta.zip");
        // A zip holding only a directory entry is reported as not containing a valid backup.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(soPasta))) {
            zip.putNextEntry(new ZipEntry("pasta/"));
            zip.closeEntry();
        }
        assertEquals("O arquivo .zip selecionado não contém um backup válido.", erroDoExecutor(false, soPasta.getPath()));

        // Senha errada na restauração: o mysql sai antes de ler o dump inteiro, e a mensagem dele chega.
        File grande = new File(pasta, "grande.zip");
        StringBuilder sql = new StringBuilder();
        // 100 000 statements of 10 characters each give a dump of 1 000 000 characters before
        // compression.
        for (int i = 0; i < 100000; i++) {
            sql.append("SELECT 1;\n");
        }
        BackupDatabaseExecutor.compactarSql(sql.toString(), grande);
        String erro = erroDoExecutor(false, grande.getPath(), "senha errada");
        // Both the exit code 1 and mysql's own error output appear in the message.
        assertTrue(erro, erro.startsWith("O mysql falhou na importação (código 1).\n"));
        assertTrue(erro, erro.contains("Access denied"));

        String pastaDoProjeto = System.getProperty("user.dir");
        // Pointing the working folder at the temp folder, which has no mysql_server_8.0/bin, makes
        // the mysqldump lookup fail.
        System.setProperty("user.dir", pasta.getAbsolutePath());
        try {
            assertTrue(erroDoExecutor(true, pasta.getPath()).startsWith(
                    "O utilitário 'mysqldump' do MySQL embarcado não foi encontrado."));
        } finally {
            // Restored in finally so later tests still find the embedded utilities.
            System.setProperty("user.dir", pastaDoProjeto);
        }
    }

    private String erroDoExecutor(boolean backup, String caminho) {
        return erroDoExecutor(backup, caminho, SENHA);
    }

    /**
     * The configuration carries no operation; the flag picks executarBackup or
     * executarRestauracao, and the method returns null on success or the exception's message on
     * failure.
     */
    private String erroDoExecutor(boolean backup, String caminho, String senha) {
        BackupDatabaseExecutor executor = new BackupDatabaseExecutor(new BackupDatabaseConfiguracao(SERVIDOR, PORTA,
                BANCO, USUARIO, senha, caminho, null));
        try {
            if (backup) {
                executor.executarBackup();
            } else {
                executor.executarRestauracao();
            }
            return null;
        } catch (Exception ex) {
            return ex.getMessage();
        }
    }
}
