/*
 * Substituto local de uma biblioteca externa que não vem de nenhum
 * repositório: só o membro que o projeto chama, escrito a partir dos
 * chamadores.
 */
package tecgraf.javautils.core.io;

import java.io.File;

/**
 * Operações sobre arquivos.
 */
public class FileUtils {

    /**
     * Remove um arquivo ou um diretório com todo o seu conteúdo.
     * 
     * @param file Arquivo ou diretório
     * @return true se nada restou no caminho
     */
    public static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
