/*
 * Checks the form before a migration and keeps the message for the first problem found, which the
 * event handler shows in a warning dialog.
 */
package br.com.mellania.sistema.migrador.controller;

import br.com.mellania.sistema.migrador.view.MigradorGUI;

public class MigradorValidador {

    private final MigradorGUI view;
    private String mensagensErro;

    public MigradorValidador(MigradorGUI view) {
        this.view = view;
        this.mensagensErro = "";
    }

    /**
     * The Derby folder is checked before the MySQL fields, and only the first failure is reported.
     * It also moves focus to the field to fix. The port is checked only for being non-empty.
     */
    public boolean isValido() {
        if (view.jTextFieldCaminhoDerby.getText().trim().isEmpty()) {
            mensagensErro = "Informe a pasta do banco Derby de origem.";
            view.jTextFieldCaminhoDerby.requestFocus();
            return false;
        }

        if (view.jTextFieldServidor.getText().trim().isEmpty()
                || view.jTextFieldPorta.getText().trim().isEmpty()
                || view.jTextFieldBanco.getText().trim().isEmpty()) {
            mensagensErro = "Informe servidor, porta e banco MySQL de destino.";
            view.jTextFieldServidor.requestFocus();
            return false;
        }

        return true;
    }

    public String getMensagensErro() {
        return mensagensErro;
    }
}
