package csbase.logic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Informações de um projeto, gravadas no seu arquivo de controle
 * (*.csbase_project_info). Esta é a versão 1 do registro.
 */
public class CommonProjectInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Atributos do projeto. */
    private Map<String, Object> attributes = new HashMap<String, Object>();

    /**
     * Obtém um atributo do projeto.
     * 
     * @param name Nome do atributo
     * @return Valor do atributo, ou null se não existir
     */
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Obtém os atributos do projeto. Alterações no mapa alteram o projeto.
     * 
     * @return Mapa de atributos
     */
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * Converte para a versão 1 um arquivo de controle que contém apenas o mapa
     * de atributos deixado pela conversão da versão 0.
     * 
     * @param file Arquivo de controle do projeto
     * @throws IOException Erro lendo ou escrevendo o arquivo
     * @throws ClassNotFoundException Classe do conteúdo do arquivo não
     *         encontrada
     */
    @SuppressWarnings("unchecked")
    public static void convert(File file) throws IOException,
            ClassNotFoundException {
        CommonProjectInfo info = new CommonProjectInfo();
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            info.attributes.putAll((Map<String, Object>) in.readObject());
        } finally {
            in.close();
        }
        ObjectOutputStream out =
                new ObjectOutputStream(new FileOutputStream(file));
        try {
            out.writeObject(info);
        } finally {
            out.close();
        }
    }
}
