package br.com.mellania.sistema.backup.model;

import java.io.File;
import java.util.Locale;

/**
 * Localiza os utilitários do MySQL embarcado na pasta "mysql_server_8.0/bin", procurada junto ao
 * projeto (pasta de trabalho) e junto ao jar em execução.
 */
public class EncontrarUtilitarioMysql {

    private static final String PASTA_BIN = "mysql_server_8.0" + File.separator + "bin";

    private EncontrarUtilitarioMysql() {
    }

    public static String mysqldump() {
        return encontrar("mysqldump");
    }

    public static String mysql() {
        return encontrar("mysql");
    }

    /** Retorna o caminho absoluto do utilitário, ou null quando não existe. */
    private static String encontrar(String utilitario) {
        String nome = System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("windows")
                ? utilitario + ".exe" : utilitario;

        File[] pastas = {new File(System.getProperty("user.dir")), pastaDoJar()};
        for (File pasta : pastas) {
            if (pasta == null) {
                continue;
            }
            File arquivo = new File(new File(pasta, PASTA_BIN), nome);
            if (arquivo.isFile()) {
                return arquivo.getAbsolutePath();
            }
        }
        return null;
    }

    /** Pasta onde está o jar (ou a pasta de classes) em execução. */
    private static File pastaDoJar() {
        try {
            File local = new File(EncontrarUtilitarioMysql.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            return local.getParentFile();
        } catch (Exception ex) {
            return null;
        }
    }
}
