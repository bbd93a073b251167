package csbase.util;

import java.io.File;
import java.io.FileFilter;
import java.util.logging.Logger;

import tecgraf.javautils.core.io.FileUtils;

/**
 * Operações sobre o sistema de arquivos.
 */
public class FileSystemUtils {

    /**
     * Verifica se um diretório existe.
     * 
     * @param dir Diretório, ou null
     * @return true se o diretório existe
     */
    public static boolean dirExists(File dir) {
        return dir != null && dir.isDirectory();
    }

    /**
     * Verifica se um diretório existe.
     * 
     * @param path Caminho do diretório, ou null
     * @return true se o diretório existe
     */
    public static boolean dirExists(String path) {
        return path != null && dirExists(new File(path));
    }

    /**
     * Obtém os subdiretórios de um diretório.
     * 
     * @param dir Diretório
     * @return Os subdiretórios, ou null se o diretório não puder ser lido
     */
    public static File[] getSubDirs(File dir) {
        return dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
    }

    /**
     * Remove um arquivo ou um diretório com todo o seu conteúdo. Um caminho
     * que não existe é ignorado.
     * 
     * @param file Arquivo ou diretório
     * @param logger Logger para as falhas
     * @return true se nada restou no caminho
     */
    public static boolean deleteRecursively(File file, Logger logger) {
        if (FileUtils.delete(file)) {
            return true;
        }
        logger.severe("Falha na remoção de: " + file.getAbsolutePath());
        return false;
    }
}
