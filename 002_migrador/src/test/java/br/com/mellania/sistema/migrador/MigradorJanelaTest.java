/*
 * Tests the Derby-to-MySQL migrator window: focus, icon and right-click menus, choosing the Derby
 * folder, validation messages, the error for a folder with no Derby database, and the support
 * label opening a browser. It reuses the backup module's ApoioTeste helpers, opening a fresh
 * window per test and disposing it afterwards.
 */
package br.com.mellania.sistema.migrador;

import static br.com.mellania.sistema.backup.ApoioTeste.*;
import static org.junit.Assert.*;

import br.com.mellania.sistema.migrador.controller.MigradorController;
import br.com.mellania.sistema.migrador.controller.MigradorValidador;
import br.com.mellania.sistema.migrador.view.MigradorGUI;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Janela do migrador: abertura, Procurar..., validação, verificação do Derby e suporte. */
public class MigradorJanelaTest {

    private MigradorGUI view;

    @Before
    public void abrir() throws Exception {
        view = abrirJanela(MigradorGUI.class, () -> new MigradorController().construir());
    }

    @After
    public void fechar() throws Exception {
        naEdt(view::dispose);
    }

    @Test
    public void janelaAbreComIconeMenusEFoco() throws Exception {
        assertNotNull(view.getIconImage());
        // The Derby path field is the one that receives focus when the window opens.
        aguardar(() -> view.jTextFieldCaminhoDerby.isFocusOwner(), "foco no caminho do Derby");
        verificarMenus(view, view.jTextFieldCaminhoDerby, view.jTextFieldServidor, view.jTextFieldPorta,
                view.jTextFieldBanco, view.jTextFieldUsuario, view.jPasswordFieldSenha);
    }

    @Test
    public void procurarEscolheAPastaDoDerby() throws Exception {
        File pasta = Files.createTempDirectory("derby").toFile();
        // Procurar here picks a folder, and the chosen folder's absolute path fills the Derby path
        // field.
        JDialog dialogo = dialogoAberto(view.jButtonProcurar::doClick);
        JFileChooser seletor = componente(dialogo, JFileChooser.class);
        assertEquals(JFileChooser.DIRECTORIES_ONLY, seletor.getFileSelectionMode());
        naEdt(() -> {
            seletor.setSelectedFile(pasta);
            seletor.approveSelection();
        });
        aguardar(() -> !dialogo.isShowing(), "seletor fechado");
        assertEquals(pasta.getAbsolutePath(), view.jTextFieldCaminhoDerby.getText());
    }

    /**
     * Clicks Migrar, captures the option pane from the modal dialog it opens, closes the dialog,
     * and checks that the migration did not start.
     */
    private JOptionPane mensagemAoMigrar() throws Exception {
        JDialog dialogo = dialogoAberto(view.jButtonMigrar::doClick);
        JOptionPane mensagem = componente(dialogo, JOptionPane.class);
        naEdt(dialogo::dispose);
        assertFalse(view.isEmExecucao());
        return mensagem;
    }

    @Test
    public void formularioIncompletoAvisa() throws Exception {
        JOptionPane aviso = mensagemAoMigrar();
        // With an empty form, the Derby folder is the first thing reported missing.
        assertEquals("Informe a pasta do banco Derby de origem.", aviso.getMessage());
        assertEquals(JOptionPane.WARNING_MESSAGE, aviso.getMessageType());

        MigradorValidador validador = new MigradorValidador(view);
        naEdt(() -> {
            view.jTextFieldCaminhoDerby.setText("/tmp/banco");
            view.jTextFieldServidor.setText("localhost");
            view.jTextFieldPorta.setText("3306");
        });
        // Server and port without a bank name still fail; adding the bank is enough to pass, so
        // the user field is not required.
        assertFalse(validador.isValido());
        assertEquals("Informe servidor, porta e banco MySQL de destino.", validador.getMensagensErro());
        view.jTextFieldBanco.setText("destino");
        assertTrue(validador.isValido());
    }

    @Test
    public void pastaSemBancoDerbyDaErro() throws Exception {
        // A new empty temp folder holds no Derby database, which is reported as an error before
        // anything is written to the report.
        String pasta = Files.createTempDirectory("vazia").toFile().getAbsolutePath();
        naEdt(() -> {
            view.jTextFieldCaminhoDerby.setText(pasta);
            view.jTextFieldServidor.setText("localhost");
            view.jTextFieldPorta.setText("3306");
            view.jTextFieldBanco.setText("destino");
        });
        JOptionPane erro = mensagemAoMigrar();
        assertTrue(erro.getMessage().toString().startsWith("Banco Derby não encontrado no diretório informado."));
        assertEquals(JOptionPane.ERROR_MESSAGE, erro.getMessageType());
        assertEquals("", view.jTextAreaRelatorio.getText());
    }

    @Test
    public void linhaDeSuporteAbreAPagina() throws Exception {
        // Navegador de teste (variável BROWSER do pom): grava a url que o xdg-open lhe passa.
        File navegador = new File("target/navegador-teste");
        File urlAberta = new File("target/navegador-teste.url");
        // A URL file left by an earlier run is removed so the wait below only sees this run's.
        urlAberta.delete();
        // The script writes its first argument to a file named after itself plus .url, that is
        // target/navegador-teste.url.
        Files.write(navegador.toPath(), "#!/bin/sh\necho \"$1\" > \"$0.url\"\n".getBytes(StandardCharsets.UTF_8));
        navegador.setExecutable(true);

        // invokeLater: sem o xdg-open o erro abre um diálogo modal e o teste falha por tempo.
        EventQueue.invokeLater(() -> view.jLabrirSuporte.dispatchEvent(new MouseEvent(view.jLabrirSuporte,
                MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));

        // A non-empty file means the script was run with the URL.
        aguardar(() -> urlAberta.length() > 0, "navegador aberto");
        // echo adds the trailing newline after the URL.
        assertEquals("https://www.suporte.example/\n",
                new String(Files.readAllBytes(urlAberta.toPath()), StandardCharsets.UTF_8));
    }
}
