/*
 * Performs the work behind the window's controls. It adds context menus to the text fields and
 * picks the Derby folder. It also checks that Derby is available and runs the migration. migrar
 * reads the form into a MigradorConfiguracao and locks the window through its running flag and
 * disabled button. It then runs MigradorDerbyParaMysql on a SwingWorker thread, whose per-table
 * callbacks are published back to the event thread. When the worker finishes, done restores the
 * window and appends either the returned report or the failure message.
 */
package br.com.mellania.sistema.migrador.controller;

import br.com.mellania.sistema.backup.model.PopUp;
import br.com.mellania.sistema.migrador.model.MigradorConfiguracao;
import br.com.mellania.sistema.migrador.model.MigradorDerbyParaMysql;
import br.com.mellania.sistema.migrador.model.NucleoMigrador;
import br.com.mellania.sistema.migrador.view.MigradorGUI;

import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.SwingWorker;

public class MigradorMetodos {

    private final MigradorGUI view;

    public MigradorMetodos(MigradorGUI view) {
        this.view = view;
    }

    /**
     * Carries one progress event from the worker thread to the event thread. The first constructor
     * records that a table has started. The second records that a table has finished, and fields
     * it does not use are set to -1.
     */
    private static class ProgressoUI {

        private final int atual;
        private final int total;
        private final String nome;
        private final long linhas;

        private ProgressoUI(int atual, int total, String nome) {
            this.atual = atual;
            this.total = total;
            this.nome = nome;
            this.linhas = -1L;
        }

        private ProgressoUI(String nome, long linhas) {
            this.atual = -1;
            this.total = -1;
            this.nome = nome;
            this.linhas = linhas;
        }
    }

    public void addPopUpMenu() {
        PopUp popUp = new PopUp();

        popUp.adicionarMenu(view.jTextFieldCaminhoDerby);
        popUp.adicionarMenu(view.jTextFieldServidor);
        popUp.adicionarMenu(view.jTextFieldPorta);
        popUp.adicionarMenu(view.jTextFieldBanco);
        popUp.adicionarMenu(view.jTextFieldUsuario);
        popUp.adicionarMenu(view.jPasswordFieldSenha);
    }

    public void procurarPastaDerby() {
        JFileChooser seletor = new JFileChooser();
        seletor.setDialogTitle("Selecione a pasta do banco Derby");
        seletor.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        // If the field already holds an existing directory, the chooser opens there. Otherwise it
        // uses its default starting folder.
        String atual = view.jTextFieldCaminhoDerby.getText().trim();
        if (!atual.isEmpty()) {
            File diretorio = new File(atual);
            if (diretorio.exists() && diretorio.isDirectory()) {
                seletor.setCurrentDirectory(diretorio);
            }
        }

        if (seletor.showOpenDialog(view) == JFileChooser.APPROVE_OPTION) {
            view.jTextFieldCaminhoDerby.setText(seletor.getSelectedFile().getAbsolutePath());
        }
    }

    public String verificarDisponibilidadeDerby() {
        // Uses the trimmed folder path, the same value migrar puts into the JDBC URL.
        return MigradorDerbyParaMysql.verificarDisponibilidadeDerby(view.jTextFieldCaminhoDerby.getText().trim());
    }

    public void migrar() {
        // For example, the path C:\dados\db produces jdbc:derby:C:\dados\db;create=false, where
        // create=false tells Derby not to create a missing database. The password is copied out of
        // the field as a String.
        MigradorConfiguracao configuracao = new MigradorConfiguracao(
                "jdbc:derby:" + view.jTextFieldCaminhoDerby.getText().trim() + ";create=false",
                view.jTextFieldServidor.getText().trim(),
                view.jTextFieldPorta.getText().trim(),
                view.jTextFieldBanco.getText().trim(),
                view.jTextFieldUsuario.getText().trim(),
                new String(view.jPasswordFieldSenha.getPassword()));
        configuracao.setRecriarTabelas(view.jCheckBoxRecriar.isSelected());

        // The window is locked and cleared before the worker starts, so the running flag is
        // already set if Migrar is clicked again.
        view.setEmExecucao(true);
        view.jButtonMigrar.setEnabled(false);
        view.jTextAreaRelatorio.setText("");
        view.jProgressBar.setIndeterminate(true);

        new SwingWorker<String, ProgressoUI>() {
            @Override
            protected String doInBackground() throws Exception {
                // Runs off the event thread. The callbacks only publish, because Swing components
                // must be updated on the event thread in process.
                return new MigradorDerbyParaMysql(configuracao).migrar(new NucleoMigrador.Progresso() {
                    @Override
                    public void tabelaIniciada(int atual, int total, String nome) {
                        publish(new ProgressoUI(atual, total, nome));
                    }

                    @Override
                    public void tabelaConcluida(String nome, long linhas) {
                        publish(new ProgressoUI(nome, linhas));
                    }
                });
            }

            @Override
            protected void process(List<ProgressoUI> chunks) {
                for (ProgressoUI progresso : chunks) {
                    // Messages for finished tables carry total -1 and are skipped. The first
                    // table-start message switches the bar to determinate with the table count as
                    // its maximum. For example, atual 3 with total 12 shows 3 of 12.
                    if (progresso.total > 0) {
                        if (view.jProgressBar.isIndeterminate()) {
                            view.jProgressBar.setIndeterminate(false);
                            view.jProgressBar.setMinimum(0);
                            view.jProgressBar.setMaximum(progresso.total);
                        }
                        view.jProgressBar.setValue(progresso.atual);
                    }
                }
            }

            @Override
            protected void done() {
                // done runs on the event thread on both success and failure, so the window is
                // always unlocked.
                view.setEmExecucao(false);
                view.jButtonMigrar.setEnabled(true);
                view.jProgressBar.setIndeterminate(false);
                // The bar is filled completely even when the migration failed.
                view.jProgressBar.setValue(view.jProgressBar.getMaximum());
                try {
                    view.jTextAreaRelatorio.append(get());
                } catch (Exception e) {
                    // get() wraps a worker exception in an ExecutionException, so the cause's
                    // message is preferred over the wrapper's.
                    Throwable causa = e.getCause();
                    String mensagem = causa != null ? causa.getMessage() : e.getMessage();
                    view.jTextAreaRelatorio.append("\nFalha na migração: " + mensagem);
                }
            }
        }.execute();
    }
}
