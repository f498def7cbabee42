/*
 * Holds the settings for one run and derives its JDBC URLs and backup file name from them. Each
 * setter replaces its field as given, with no checks. Both URLs share the same timeout parameters,
 * and the file name is stamped with the moment it is requested, so two calls can give different
 * names.
 */
package br.com.mellania.sistema.backup.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BackupDatabaseConfiguracao {

    public enum Operacao {
        BACKUP,
        RESTAURACAO
    }

    /**
     * These defaults apply only while no setter or the full constructor replaces them. The full
     * constructor accepts nulls as given, and a null operation is stored as null.
     */
    private String mysqlServidor = "localhost";
    private String mysqlPorta = "3306";
    private String mysqlBanco;
    private String mysqlUsuario;
    private String mysqlSenha;
    private String caminho;
    private Operacao operacao = Operacao.BACKUP;

    public BackupDatabaseConfiguracao() {
    }

    public BackupDatabaseConfiguracao(String mysqlServidor, String mysqlPorta, String mysqlBanco,
            String mysqlUsuario, String mysqlSenha, String caminho, Operacao operacao) {
        this.mysqlServidor = mysqlServidor;
        this.mysqlPorta = mysqlPorta;
        this.mysqlBanco = mysqlBanco;
        this.mysqlUsuario = mysqlUsuario;
        this.mysqlSenha = mysqlSenha;
        this.caminho = caminho;
        this.operacao = operacao;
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

    public String getCaminho() {
        return caminho;
    }

    public void setCaminho(String caminho) {
        this.caminho = caminho;
    }

    public Operacao getOperacao() {
        return operacao;
    }

    public void setOperacao(Operacao operacao) {
        this.operacao = operacao;
    }

    public String urlMysqlServidor() {
        return "jdbc:mysql://" + mysqlServidor + ":" + mysqlPorta + parametrosConexao();
    }

    public String urlMysqlBanco() {
        return "jdbc:mysql://" + mysqlServidor + ":" + mysqlPorta + "/" + mysqlBanco + parametrosConexao();
    }

    private String parametrosConexao() {
        return "?connectTimeout=5000&socketTimeout=8000";
    }

    /**
     * Gives backup_<banco>_yyyyMMdd_HHmmss.zip in local time; a null database name appears as
     * "null". A new SimpleDateFormat is built on each call, so no formatter state is shared
     * between threads.
     */
    public String nomeArquivoBackup() {
        SimpleDateFormat formato = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return "backup_" + mysqlBanco + "_" + formato.format(new Date()) + ".zip";
    }
}
