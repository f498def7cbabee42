/*
 * Tests the backup window without a database: the initial form, how the operation choice changes
 * the button and the file chooser, and the validator's messages. Each test opens a new window
 * through the controller and disposes it afterwards.
 */
package br.com.mellania.sistema.backup;

import static br.com.mellania.sistema.backup.ApoioTeste.*;
import static org.junit.Assert.*;

import br.com.mellania.sistema.backup.controller.BackupDatabaseController;
import br.com.mellania.sistema.backup.controller.BackupDatabaseValidador;
import br.com.mellania.sistema.backup.view.BackupDatabaseGUI;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Janela de backup: abertura, troca de operação, Procurar... e validação do formulário. */
public class BackupJanelaTest {

    private BackupDatabaseGUI view;

    @Before
    public void abrir() throws Exception {
        view = abrirJanela(BackupDatabaseGUI.class, () -> new BackupDatabaseController().construir());
    }

    @After
    public void fechar() throws Exception {
        naEdt(view::dispose);
    }

    @Test
    public void janelaAbreComOperacoesIconeMenusEFoco() throws Exception {
        assertEquals(2, view.jComboBoxOperacao.getItemCount());
        assertTrue(view.jComboBoxOperacao.getItemAt(0).startsWith("Backup"));
        assertTrue(view.jComboBoxOperacao.getItemAt(1).startsWith("Restauração"));
        assertNotNull(view.getIconImage());
        // Focus arrives after the window is shown, so it is polled rather than asserted at once.
        aguardar(() -> view.jTextFieldServidor.isFocusOwner(), "foco no servidor");

        verificarMenus(view, view.jTextFieldServidor, view.jTextFieldPorta, view.jTextFieldBanco,
                view.jTextFieldUsuario, view.jPasswordFieldSenha, view.jTextFieldCaminho);
    }

    @Test
    public void trocarOperacaoMudaOBotao() throws Exception {
        // Selecting a combo index fires its action listener on the dispatch thread, so the button
        // label is already updated when naEdt returns.
        naEdt(() -> view.jComboBoxOperacao.setSelectedIndex(1));
        assertEquals("Iniciar Restauração", view.jButtonExecutar.getText());
        naEdt(() -> view.jComboBoxOperacao.setSelectedIndex(0));
        assertEquals("Iniciar Backup", view.jButtonExecutar.getText());
    }

    @Test
    public void procurarEscolhePastaNoBackupEZipNaRestauracao() throws Exception {
        File pasta = Files.createTempDirectory("destino").toFile();
        // In backup mode the chooser picks a folder, and the chosen folder's absolute path lands
        // in the path field.
        JFileChooser seletor = escolher(pasta);
        assertEquals(JFileChooser.DIRECTORIES_ONLY, seletor.getFileSelectionMode());
        assertEquals(pasta.getAbsolutePath(), view.jTextFieldCaminho.getText());

        naEdt(() -> view.jComboBoxOperacao.setSelectedIndex(1));
        File zip = new File(pasta, "backup.zip");
        seletor = escolher(zip);
        assertEquals(JFileChooser.FILES_ONLY, seletor.getFileSelectionMode());
        // In restore mode the chooser accepts only files, and its filter lets .zip through while
        // rejecting .sql.
        assertTrue(seletor.getFileFilter().accept(zip));
        assertFalse(seletor.getFileFilter().accept(new File(pasta, "backup.sql")));
        assertEquals(zip.getAbsolutePath(), view.jTextFieldCaminho.getText());
    }

    /**
     * Clicks Procurar, finds the chooser inside the modal dialog, approves the given file on the
     * dispatch thread and waits until the dialog has closed, returning the chooser so its mode and
     * filter can be checked.
     */
    private JFileChooser escolher(File arquivo) throws Exception {
        JDialog dialogo = dialogoAberto(view.jButtonProcurar::doClick);
        JFileChooser seletor = componente(dialogo, JFileChooser.class);
        naEdt(() -> {
            seletor.setSelectedFile(arquivo);
            seletor.approveSelection();
        });
        aguardar(() -> !dialogo.isShowing(), "seletor fechado");
        return seletor;
    }

    @Test
    public void formularioIncompletoAvisaENaoExecuta() throws Exception {
        JDialog dialogo = dialogoAberto(view.jButtonExecutar::doClick);
        JOptionPane aviso = componente(dialogo, JOptionPane.class);
        // With every field empty only the connection message is shown, not the path message as
        // well.
        assertEquals("Informe servidor, porta, banco e usuário MySQL.", aviso.getMessage());
        assertEquals(JOptionPane.WARNING_MESSAGE, aviso.getMessageType());
        naEdt(dialogo::dispose);
        // A failed validation leaves the run flag off and writes nothing to the report.
        assertFalse(view.isEmExecucao());
        assertEquals("", view.jTextAreaRelatorio.getText());
    }

    @Test
    public void regrasDoValidador() throws Exception {
        // The validator reads the fields on each isValido call, so one instance is reused while
        // the fields change.
        BackupDatabaseValidador validador = new BackupDatabaseValidador(view);
        naEdt(() -> {
            view.jTextFieldServidor.setText("localhost");
            view.jTextFieldPorta.setText("3306");
            view.jTextFieldBanco.setText("banco");
            // A user made only of spaces counts as missing.
            view.jTextFieldUsuario.setText("  ");
            view.jTextFieldCaminho.setText("/tmp");
        });
        assertFalse(validador.isValido());
        assertEquals("Informe servidor, porta, banco e usuário MySQL.", validador.getMensagensErro());

        view.jTextFieldUsuario.setText("teste");
        assertTrue(validador.isValido());
        // "0" and "70000" fall outside 1..65535 and "80a" is not a number; all three give the same
        // message.
        for (String porta : new String[] {"0", "70000", "80a"}) {
            view.jTextFieldPorta.setText(porta);
            assertFalse(porta, validador.isValido());
            assertEquals("A porta deve ser um número entre 1 e 65535.", validador.getMensagensErro());
        }
        // 65535 is the upper bound and is accepted, so the failure that follows comes from the
        // empty path alone.
        view.jTextFieldPorta.setText("65535");
        view.jTextFieldCaminho.setText("");
        assertFalse(validador.isValido());
        assertEquals("Informe a pasta de destino ou o arquivo de backup.", validador.getMensagensErro());
    }
}
