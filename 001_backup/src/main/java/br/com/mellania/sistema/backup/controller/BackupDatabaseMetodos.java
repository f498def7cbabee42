/*
 * Drives a single backup or restore run from the window. The form is read into a configuration on
 * the event thread, and a SwingWorker then validates the connection and runs
 * BackupDatabaseExecutor in the background. Status lines travel through publish/process into the
 * report area, and percentages travel through setProgress to the progress bar. done() restores the
 * buttons and writes either the result or the cause of the failure. The operation combo's index
 * decides the mode throughout: 1 means restore, and any other index, including -1 when nothing is
 * selected, means backup.
 */
package br.com.mellania.sistema.backup.controller;

import br.com.mellania.sistema.backup.model.BackupDatabaseConfiguracao;
import br.com.mellania.sistema.backup.model.BackupDatabaseExecutor;
import br.com.mellania.sistema.backup.model.ConexaoMysql;
import br.com.mellania.sistema.backup.model.PopUp;
import br.com.mellania.sistema.backup.view.BackupDatabaseGUI;

import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

public class BackupDatabaseMetodos {

    private final BackupDatabaseGUI view;

    public BackupDatabaseMetodos(BackupDatabaseGUI view) {
        this.view = view;
    }

    public void addPopUpMenu() {
        PopUp popUp = new PopUp();
        popUp.adicionarMenu(view.jTextFieldCaminho);
        popUp.adicionarMenu(view.jTextFieldServidor);
        popUp.adicionarMenu(view.jTextFieldPorta);
        popUp.adicionarMenu(view.jTextFieldBanco);
        popUp.adicionarMenu(view.jTextFieldUsuario);
        popUp.adicionarMenu(view.jPasswordFieldSenha);
    }

    /**
     * A restore needs an existing .zip file, so only files are offered, filtered to that
     * extension. A backup needs a destination folder, so only directories are offered. If the
     * dialog is cancelled, the path field keeps its old text.
     */
    public void selecionarCaminho() {
        boolean restauracao = view.jComboBoxOperacao.getSelectedIndex() == 1;
        JFileChooser chooser = new JFileChooser();
        if (restauracao) {
            chooser.setDialogTitle("Selecione o backup .zip");
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        } else {
            chooser.setDialogTitle("Selecione a pasta de destino");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        if (restauracao) {
            chooser.setFileFilter(new FileNameExtensionFilter("Backup MySQL (*.zip)", "zip"));
        }
        if (chooser.showOpenDialog(view) == JFileChooser.APPROVE_OPTION) {
            view.jTextFieldCaminho.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Only relabels the button; the mode itself is read again from the combo on each call.
     */
    public void atualizarOperacao() {
        boolean restauracao = view.jComboBoxOperacao.getSelectedIndex() == 1;
        if (restauracao) {
            view.jButtonExecutar.setText("Iniciar Restauração");
        } else {
            view.jButtonExecutar.setText("Iniciar Backup");
        }
    }

    /**
     * The configuration and the screen setup are done on the calling (event) thread before
     * execute(), so the worker never touches the form fields. Buttons stay disabled until done(),
     * which blocks a second run from starting while one is active.
     */
    public void executar() {
        BackupDatabaseConfiguracao config = criarConfiguracao();
        prepararTelaParaExecucao();
        new SwingWorker<String, String>() {
            {
                // The percentages from setProgress reach the bar on the event thread. One that comes
                // after the end is dropped, so done() keeps the last word.
                addPropertyChangeListener(evento -> {
                    if ("progress".equals(evento.getPropertyName()) && !isDone()) {
                        view.jProgressBar.setIndeterminate(false);
                        view.jProgressBar.setValue((Integer) evento.getNewValue());
                    }
                });
            }

            @Override
            protected String doInBackground() throws Exception {
                // A backup passes the configuration to verificarBanco, while a restore passes it
                // to verificarServidor. A non-null return is treated as an error text and thrown,
                // which ends the worker and reaches done() through get().
                publish("Validando conexão com o MySQL...");
                String erro;
                if (config.getOperacao() == BackupDatabaseConfiguracao.Operacao.BACKUP) {
                    erro = ConexaoMysql.verificarBanco(config);
                } else {
                    erro = ConexaoMysql.verificarServidor(config);
                }
                if (erro != null) {
                    throw new IllegalStateException(erro);
                }
                BackupDatabaseExecutor executor = new BackupDatabaseExecutor(config);
                // Adapts the executor's callbacks to the worker: status text is queued for
                // process(), and percentages go to setProgress. Values outside 0–100 make
                // setProgress throw IllegalArgumentException, which also ends the run as a
                // failure.
                BackupDatabaseExecutor.Progresso progresso = new BackupDatabaseExecutor.Progresso() {
                    @Override
                    public void status(String mensagem) {
                        publish(mensagem);
                    }

                    @Override
                    public void progresso(int percentual) {
                        setProgress(percentual);
                    }
                };
                if (config.getOperacao() == BackupDatabaseConfiguracao.Operacao.BACKUP) {
                    return executor.executarBackup(progresso);
                }
                return executor.executarRestauracao(progresso);
            }

            @Override
            protected void process(List<String> mensagens) {
                for (String mensagem : mensagens) {
                    view.jTextAreaRelatorio.append(mensagem + System.lineSeparator());
                }
            }

            // Runs on the event thread after doInBackground returns or throws. The controls are
            // re-enabled first so the window is usable even when the run fails. The bar is set to
            // 100 before get(), so it shows 100 after a failure too.
            @Override
            protected void done() {
                view.setEmExecucao(false);
                view.jButtonExecutar.setEnabled(true);
                view.jButtonProcurar.setEnabled(true);
                view.jProgressBar.setIndeterminate(false);
                try {
                    view.jProgressBar.setValue(100);
                    view.jTextAreaRelatorio.append(get());
                } catch (Exception ex) {
                    // get() wraps a worker exception in ExecutionException, so the cause is
                    // unwrapped to show, for example, the IllegalStateException message from the
                    // connection check.
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    view.jTextAreaRelatorio.append("Falha na operação: " + causa.getMessage() + System.lineSeparator());
                }
            }
        }.execute();
    }

    /**
     * Text fields are trimmed, so a blank field gives an empty string rather than the
     * configuration's defaults. The password is copied from its char array into a String
     * untrimmed.
     */
    private BackupDatabaseConfiguracao criarConfiguracao() {
        BackupDatabaseConfiguracao config = new BackupDatabaseConfiguracao();
        config.setMysqlServidor(view.jTextFieldServidor.getText().trim());
        config.setMysqlPorta(view.jTextFieldPorta.getText().trim());
        config.setMysqlBanco(view.jTextFieldBanco.getText().trim());
        config.setMysqlUsuario(view.jTextFieldUsuario.getText().trim());
        config.setMysqlSenha(new String(view.jPasswordFieldSenha.getPassword()));
        config.setCaminho(view.jTextFieldCaminho.getText().trim());
        if (view.jComboBoxOperacao.getSelectedIndex() == 1) {
            config.setOperacao(BackupDatabaseConfiguracao.Operacao.RESTAURACAO);
        } else {
            config.setOperacao(BackupDatabaseConfiguracao.Operacao.BACKUP);
        }
        return config;
    }

    /**
     * The bar stays indeterminate until the first progress event switches it to a percentage.
     */
    private void prepararTelaParaExecucao() {
        view.setEmExecucao(true);
        view.jButtonExecutar.setEnabled(false);
        view.jButtonProcurar.setEnabled(false);
        view.jTextAreaRelatorio.setText("");
        view.jProgressBar.setIndeterminate(true);
    }
}
