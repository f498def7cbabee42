/*
 * Migrates a Derby database into MySQL. migrar loads both JDBC drivers and creates the target
 * database on the server if absent. It then opens the source and target connections and hands
 * them, with the MySQL DDL dialect, to NucleoMigrador, returning its result. The order matters:
 * the target URL names the database, so it must exist before the second connection opens.
 * verificarDisponibilidadeDerby is a separate static check that tries to open a Derby database and
 * returns null on success or a user message on failure.
 */
package br.com.mellania.sistema.migrador.model;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.TimeZone;

/**
 * Executa a migração a partir de um banco Derby local (origem)
 * para um banco MySQL (destino).
 */
public class MigradorDerbyParaMysql {

    private final MigradorConfiguracao configuracao;
    /**
     * Used only by the three-argument verificarDisponibilidadeDerby; migrar takes the Derby
     * credentials from the configuration instead.
     */
    private static final String USUARIO_DERBY = "root";
    private static final String SENHA_DERBY = "root";

    public MigradorDerbyParaMysql(MigradorConfiguracao configuracao) {
        this.configuracao = configuracao;
    }

    public String migrar() throws ClassNotFoundException, SQLException {
        // Same migration with no progress reporting, passing null as the callback.
        return migrar(null);
    }

    public String migrar(NucleoMigrador.Progresso progresso) throws ClassNotFoundException, SQLException {
        Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
        Class.forName("com.mysql.cj.jdbc.Driver");

        // Runs before urlMysqlBanco because it also validates the database name; urlMysqlBanco
        // calls trim on it and would throw on null.
        criarBancoSeNecessario();

        try (Connection origem = DriverManager.getConnection(
                configuracao.getOrigemDerbyUrl(),
                configuracao.getOrigemDerbyUsuario(),
                configuracao.getOrigemDerbySenha())) {
            // Nested inside the source try, so the target closes first, and the source still
            // closes if opening the target fails.
            try (Connection destino = DriverManager.getConnection(
                    urlMysqlBanco(),
                    configuracao.getMysqlUsuario(),
                    configuracao.getMysqlSenha())) {
                return new NucleoMigrador().migrar(origem, destino, new DialectoDdlMysql(),
                        configuracao.isRecriarTabelas(), progresso);
            }
        }
    }

    private void criarBancoSeNecessario() throws SQLException {
        String banco = configuracao.getMysqlBanco();
        if (banco == null || banco.trim().isEmpty()) {
            throw new SQLException("Informe o nome do banco MySQL de destino.");
        }

        // The trimmed name is quoted by citarIdentificador; utf8mb4 matches the charset the
        // dialect gives each created table.
        String sql = "CREATE DATABASE IF NOT EXISTS " + citarIdentificador(banco.trim())
                + " CHARACTER SET utf8mb4";
        // Connects without a database in the URL, since the target database may not exist yet.
        try (Connection conexao = DriverManager.getConnection(
                urlMysqlServidor(),
                configuracao.getMysqlUsuario(),
                configuracao.getMysqlSenha());
             Statement statement = conexao.createStatement()) {
            statement.executeUpdate(sql);
        }
    }

    private String urlMysqlServidor() {
        return "jdbc:mysql://" + configuracao.getMysqlServidor() + ":" + configuracao.getMysqlPorta()
                + parametrosUrlMysql();
    }

    private String urlMysqlBanco() {
        // Precondition: the database name was already checked as non-null and non-blank by
        // criarBancoSeNecessario.
        return "jdbc:mysql://" + configuracao.getMysqlServidor() + ":" + configuracao.getMysqlPorta()
                + "/" + configuracao.getMysqlBanco().trim() + parametrosUrlMysql();
    }

    /**
     * Parametros da conexao MySQL: envio em lote e fuso da sessao igual ao da JVM;
     * o SSL fica no padrao do driver (usado quando o servidor oferece).
     */
    private String parametrosUrlMysql() {
        return "?rewriteBatchedStatements=true&connectionTimeZone=" + fusoDaJvm()
                + "&forceConnectionTimeZoneToSession=true&preserveInstants=false";
    }

    private String citarIdentificador(String identificador) {
        // Doubles any backtick inside the name so it stays within the quotes; for example a`b
        // becomes `a``b`.
        return "`" + identificador.replace("`", "``") + "`";
    }

    public static String verificarDisponibilidadeDerby(String caminhoDerby) {
        return verificarDisponibilidadeDerby(caminhoDerby, USUARIO_DERBY, SENHA_DERBY);
    }

    public static String verificarDisponibilidadeDerby(String caminhoDerby, String usuario, String senha) {
        // create=false makes the open fail rather than create a new empty database at that path.
        String url = "jdbc:derby:" + caminhoDerby + ";create=false";
        try {
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
            try (Connection conexao = DriverManager.getConnection(url, usuario, senha)) {
                // Abriu normalmente: o banco esta disponivel.
                return null;
            }
        } catch (ClassNotFoundException ex) {
            return "Driver Derby não encontrado no classpath: " + ex.getMessage();
        } catch (SQLException ex) {
            // String.valueOf turns a null message into "null", so the contains checks below don't
            // throw.
            String mensagem = String.valueOf(ex.getMessage());
            String sqlState = ex.getSQLState();
            // The "in use" checks run before the "not found" checks, so a message matching both is
            // reported as in use.
            if (mensagem.contains("Another instance of Derby")
                    || mensagem.contains("already booted")
                    || mensagem.contains("Failed to start database")
                    || "XJ040".equals(sqlState) // SQLState do erro de boot
                    || "40XT0".equals(sqlState)) {
                return "O banco Derby está aberto por outra aplicação. "
                        + "Feche o sistema que está usando este banco e tente novamente.";
            }
            if (mensagem.contains("not found") || "XJ004".equals(sqlState)) {
                return "Banco Derby não encontrado no diretório informado. Selecione a pasta do banco "
                        + "(a pasta que contém o arquivo service.properties).";
            }
            return "Não foi possível acessar o banco Derby: " + mensagem;
        }
    }

    /**
     * Fuso atual da JVM no formato ±HH:MM, com o + codificado como %2B para a URL.
     */
    private String fusoDaJvm() {
        TimeZone fuso = TimeZone.getDefault();
        // The offset is taken at the current instant, so daylight saving in force at run time is
        // included.
        int deslocamento = fuso.getOffset(System.currentTimeMillis());
        // An unencoded + in the URL is read as a space, so it goes as %2B.
        String sinal = deslocamento < 0 ? "-" : "%2B";
        // Working on the absolute value keeps hours and minutes non-negative; the sign is added
        // separately.
        int absoluto = Math.abs(deslocamento);
        int horas = absoluto / (60 * 60 * 1000);
        // Example: 19,800,000 ms gives 5 hours and 30 minutes, so "%2B05:30"; -10,800,000 ms gives
        // "-03:00".
        int minutos = (absoluto % (60 * 60 * 1000)) / (60 * 1000);
        return sinal + String.format("%02d:%02d", horas, minutos);
    }
}
