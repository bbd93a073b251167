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
 * Informações de um projeto na versão 0 do arquivo de controle. Compilada à
 * parte, como o recurso validations/resources/CommonProjectInfo.v0.class lido
 * pela PrjInfoValidation.
 */
public class CommonProjectInfo implements Serializable {

    private static final long serialVersionUID = 0L;

    /** Atributos do projeto. */
    private Map<String, Object> attributes = new HashMap<String, Object>();

    /**
     * Obtém os atributos do projeto.
     * 
     * @return Mapa de atributos
     */
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * Lê um arquivo de controle na versão 0 e o reescreve contendo apenas o
     * mapa de atributos do projeto.
     * 
     * @param file Arquivo de controle do projeto
     * @throws IOException Erro lendo ou escrevendo o arquivo, ou arquivo que
     *         não está na versão 0
     * @throws ClassNotFoundException Classe do conteúdo do arquivo não
     *         encontrada
     */
    public static void convert(File file) throws IOException,
            ClassNotFoundException {
        CommonProjectInfo info;
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            info = (CommonProjectInfo) in.readObject();
        } finally {
            in.close();
        }
        ObjectOutputStream out =
                new ObjectOutputStream(new FileOutputStream(file));
        try {
            out.writeObject(info.attributes);
        } finally {
            out.close();
        }
    }
}
