/*
 * Holds the settings that MigradorDerbyParaMysql reads to open the Derby source and the MySQL
 * target, as a mutable bean with one getter and setter per field. The Derby connection, server and
 * port start with defaults. The database name, user and password stay null until set. The
 * migration refuses to start when the database name is null or blank.
 */
package br.com.mellania.sistema.migrador.model;

/** Configuração do vínculo Derby de origem → MySQL de destino. */
public class MigradorConfiguracao {

    private String origemDerbyUrl = "jdbc:derby:target/arquivos/banco;create=false";
    private String origemDerbyUsuario = "root";
    private String origemDerbySenha = "root";

    private String mysqlServidor = "localhost";
    private String mysqlPorta = "3306";
    /**
     * Required: criarBancoSeNecessario rejects null or blank, and the value is trimmed before it
     * goes into the CREATE DATABASE and the connection URL.
     */
    private String mysqlBanco;
    private String mysqlUsuario;
    private String mysqlSenha;

    /**
     * Passed unchanged to NucleoMigrador.migrar as the recreate flag; defaults to true.
     */
    private boolean recriarTabelas = true;

    public MigradorConfiguracao() {
    }

    /**
     * The Derby user and password are not parameters here, so with this constructor they keep
     * their field defaults.
     */
    public MigradorConfiguracao(String origemDerbyUrl, String mysqlServidor, String mysqlPorta, String mysqlBanco,
                                String mysqlUsuario, String mysqlSenha) {
        this.origemDerbyUrl = origemDerbyUrl;
        this.mysqlServidor = mysqlServidor;
        this.mysqlPorta = mysqlPorta;
        this.mysqlBanco = mysqlBanco;
        this.mysqlUsuario = mysqlUsuario;
        this.mysqlSenha = mysqlSenha;
    }

    public String getOrigemDerbyUrl() {
        return origemDerbyUrl;
    }

    public void setOrigemDerbyUrl(String origemDerbyUrl) {
        this.origemDerbyUrl = origemDerbyUrl;
    }

    public String getOrigemDerbyUsuario() {
        return origemDerbyUsuario;
    }

    public void setOrigemDerbyUsuario(String origemDerbyUsuario) {
        this.origemDerbyUsuario = origemDerbyUsuario;
    }

    public String getOrigemDerbySenha() {
        return origemDerbySenha;
    }

    public void setOrigemDerbySenha(String origemDerbySenha) {
        this.origemDerbySenha = origemDerbySenha;
    }

    public String getMysqlServidor() {
        return mysqlServidor;
    }

    public void setMysqlServidor(String mysqlServidor) {
        this.mysqlServidor = mysqlServidor;
    }

    public String getMysqlPorta() {
        return mysqlPorta;
    }

    public void setMysqlPorta(String mysqlPorta) {
        this.mysqlPorta = mysqlPorta;
    }

    public String getMysqlBanco() {
        return mysqlBanco;
    }

    public void setMysqlBanco(String mysqlBanco) {
        this.mysqlBanco = mysqlBanco;
    }

    public String getMysqlUsuario() {
        return mysqlUsuario;
    }

    public void setMysqlUsuario(String mysqlUsuario) {
        this.mysqlUsuario = mysqlUsuario;
    }

    public String getMysqlSenha() {
        return mysqlSenha;
    }

    public void setMysqlSenha(String mysqlSenha) {
        this.mysqlSenha = mysqlSenha;
    }

    public boolean isRecriarTabelas() {
        return recriarTabelas;
    }

    public void setRecriarTabelas(boolean recriarTabelas) {
        this.recriarTabelas = recriarTabelas;
    }
}
