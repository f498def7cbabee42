/*
 * Checks MySQL credentials over JDBC by opening a connection and running SELECT 1, returning null
 * on success and a Portuguese message otherwise. Driver and SQL errors are caught and turned into
 * messages, not thrown. The two entry points differ only in the URL they take from the
 * configuration and in the flag passed on to the checks.
 */
package br.com.mellania.sistema.backup.model;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Verifica, via JDBC, se as credenciais do MySQL informadas funcionam.
 */
public class ConexaoMysql {

    /**
     * Private so the class, which has only static methods, is never instantiated.
     */
    private ConexaoMysql() {
    }

    /** Testa a conexão com o servidor (sem selecionar banco específico). */
    public static String verificarServidor(BackupDatabaseConfiguracao configuracao) {
        return verificar(configuracao, configuracao.urlMysqlServidor(), false);
    }

    /** Testa a conexão com o banco informado. */
    public static String verificarBanco(BackupDatabaseConfiguracao configuracao) {
        return verificar(configuracao, configuracao.urlMysqlBanco(), true);
    }

    private static String verificar(BackupDatabaseConfiguracao configuracao, String url, boolean comBanco) {
        try {
            // Loading the class by name registers the driver and fails with ClassNotFoundException
            // when the connector jar is absent.
            Class.forName("com.mysql.cj.jdbc.Driver");

            // try-with-resources closes the result set, statement and connection in reverse order,
            // even on the early return.
            try (Connection conexao = DriverManager.getConnection(
                    url,
                    configuracao.getMysqlUsuario(),
                    configuracao.getMysqlSenha());
                 Statement statement = conexao.createStatement();
                 ResultSet rs = statement.executeQuery("SELECT 1")) {

                // SELECT 1 yields one row on a working connection, so false here means an
                // unexpected empty result.
                if (rs.next()) {
                    return null;
                }
                return "Não foi possível confirmar a conexão com o MySQL.";
            }
        } catch (ClassNotFoundException ex) {
            return "Driver JDBC do MySQL não encontrado no classpath: " + ex.getMessage();
        } catch (SQLException ex) {
            return mensagemDeErro(ex, configuracao, comBanco);
        }
    }

    private static String mensagemDeErro(SQLException ex,
                                         BackupDatabaseConfiguracao configuracao,
                                         boolean comBanco) {
        // valueOf turns a null message into the text "null", so the contains checks below cannot
        // throw.
        String mensagem = String.valueOf(ex.getMessage());
        String estado = ex.getSQLState();

        // Each case compares the SQLState with a number and falls back to matching text in the
        // message; access denied is tested first, so it wins when both texts appear.
        if ("1045".equals(estado) || mensagem.contains("Access denied")) {
            return "Acesso negado ao MySQL: usuário ou senha inválidos.";
        }
        if ("1049".equals(estado) || mensagem.contains("Unknown database")) {
            return "O banco '" + configuracao.getMysqlBanco() + "' não existe no servidor MySQL.";
        }
        // Any of these texts counts as the server being unreachable at the configured host and
        // port.
        if ("2003".equals(estado)
                || mensagem.contains("Communications link failure")
                || mensagem.contains("Connection refused")
                || mensagem.contains("Could not create connection")) {
            return "Não foi possível conectar ao servidor MySQL em "
                    + configuracao.getMysqlServidor() + ":" + configuracao.getMysqlPorta()
                    + ". Verifique se o serviço está ativo e se os dados estão corretos.";
        }
        // Anything else shows the driver's own message.
        return "Não foi possível conectar ao MySQL: " + mensagem;
    }
}
