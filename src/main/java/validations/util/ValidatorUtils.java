package validations.util;

import csbase.util.FileSystemUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Operações sobre arquivos usadas pelas validações.
 */
public class ValidatorUtils {

    /**
     * Cria um diretório e os diretórios pais que faltarem.
     * 
     * @param path Caminho do diretório
     * @return true se o diretório existe ao final
     */
    public static boolean mkDir(String path) {
        File dir = new File(path);
        return dir.mkdirs() || dir.isDirectory();
    }

    /**
     * Copia um arquivo. Se o destino for um diretório, a cópia é feita dentro
     * dele com o nome do arquivo de origem; senão o destino é sobrescrito.
     * 
     * @param src Arquivo de origem
     * @param dst Arquivo ou diretório de destino
     * @param logger Logger das validações
     * @param verbose true para registrar a cópia
     * @return true se a cópia foi feita
     */
    public static boolean copyFile(File src, File dst, ValidationsLogger logger,
            boolean verbose) {
        File target = dst.isDirectory() ? new File(dst, src.getName()) : dst;
        try {
            Files.copy(src.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.exception("Erro copiando " + src.getAbsolutePath() + " para "
                    + target.getAbsolutePath(), e);
            return false;
        }
        if (verbose) {
            logger.log(Level.FINE, "Copiado " + src.getAbsolutePath() + " -> "
                    + target.getAbsolutePath());
        }
        return true;
    }

    /**
     * Copia arquivos para um diretório.
     * 
     * @param files Arquivos de origem
     * @param dir Diretório de destino
     * @param logger Logger das validações
     * @param verbose true para registrar cada cópia
     * @return true se todas as cópias foram feitas
     */
    public static boolean copyFiles(File[] files, File dir,
            ValidationsLogger logger, boolean verbose) {
        for (File file : files) {
            if (!copyFile(file, dir, logger, verbose)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copia um diretório com todo o seu conteúdo.
     * 
     * @param src Diretório de origem
     * @param dst Diretório de destino, criado se não existir
     * @param logger Logger das validações
     * @return true se todo o conteúdo foi copiado
     */
    public static boolean copyDirectory(File src, File dst,
            ValidationsLogger logger) {
        File[] children = src.listFiles();
        if (children == null) {
            logger.fine("Diretório não encontrado: " + src.getAbsolutePath());
            return false;
        }
        if (!mkDir(dst.getAbsolutePath())) {
            logger.severe("Falha na criação de: " + dst.getAbsolutePath());
            return false;
        }
        boolean success = true;
        for (File child : children) {
            File target = new File(dst, child.getName());
            if (child.isDirectory()) {
                success &= copyDirectory(child, target, logger);
            } else {
                success &= copyFile(child, target, logger, false);
            }
        }
        return success;
    }

    /**
     * Obtém os subdiretórios de um diretório.
     * 
     * @param dir Diretório
     * @return Mapa do nome de cada subdiretório para o subdiretório
     */
    public static Map<String, File> getSubdirsMap(File dir) {
        Map<String, File> map = new HashMap<String, File>();
        File[] subDirs = FileSystemUtils.getSubDirs(dir);
        if (subDirs != null) {
            for (File subDir : subDirs) {
                map.put(subDir.getName(), subDir);
            }
        }
        return map;
    }
}
