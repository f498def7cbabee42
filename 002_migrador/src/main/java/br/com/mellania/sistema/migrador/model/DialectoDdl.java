package br.com.mellania.sistema.migrador.model;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Monta o DDL especifico de um SGBD: criacao, drop e reinicio de auto-incremento de tabelas.
 */
public interface DialectoDdl {

    /**
     * Builds the CREATE TABLE command for tabela, reading its columns from origem's metadata
     * within schema.
     */
    String criarTabela(Connection origem, String schema, String tabela) throws SQLException;

    /** Comando para apagar a tabela no destino, ou null se inexistente. */
    String dropTabela(Connection destino, String tabela) throws SQLException;

    /** Comando para reiniciar o auto-incremento apos o carregamento, ou null se nao houver. */
    String reiniciarIdentidade(Connection destino, String tabela) throws SQLException;

    /** Cita o nome da tabela no padrao do SGBD. */
    String citarTabela(String tabela);

    /** Cita o nome da coluna no padrao do SGBD. */
    String citarColuna(String coluna);
}
