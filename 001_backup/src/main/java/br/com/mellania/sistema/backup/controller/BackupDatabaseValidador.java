/*
 * Checks the window's connection fields and path before a run and keeps a text describing the
 * first rule that failed. The checks run in order: required fields, then the port range, then the
 * path. getMensagensErro returns the message from the most recent failed isValido call.
 */
package br.com.mellania.sistema.backup.controller;

import br.com.mellania.sistema.backup.view.BackupDatabaseGUI;

public class BackupDatabaseValidador {

    private final BackupDatabaseGUI view;
    private String mensagem;

    public BackupDatabaseValidador(BackupDatabaseGUI view) {
        this.view = view;
    }

    public boolean isValido() {
        if (vazio(view.jTextFieldServidor.getText())
                || vazio(view.jTextFieldPorta.getText())
                || vazio(view.jTextFieldBanco.getText())
                || vazio(view.jTextFieldUsuario.getText())) {
            mensagem = "Informe servidor, porta, banco e usuário MySQL.";
            return false;
        }
        // A blank port never gets here, since the first check covers it. "0", "70000" and "abc"
        // all end in the same message, because the range failure is thrown as
        // NumberFormatException. A padded " 3306 " passes because of trim.
        try {
            int porta = Integer.parseInt(view.jTextFieldPorta.getText().trim());
            if (porta < 1 || porta > 65535) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException ex) {
            mensagem = "A porta deve ser um número entre 1 e 65535.";
            return false;
        }
        if (vazio(view.jTextFieldCaminho.getText())) {
            mensagem = "Informe a pasta de destino ou o arquivo de backup.";
            return false;
        }
        return true;
    }

    private boolean vazio(String valor) {
        return valor == null || valor.trim().isEmpty();
    }

    public String getMensagensErro() {
        return mensagem;
    }
}
