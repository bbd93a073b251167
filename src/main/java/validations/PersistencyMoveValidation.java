/*
 * Converts a server's persistence layout from old directories, each named by a system property,
 * into one new persistence directory, with AbstractValidation.run driving the steps. validate
 * reports success when the new layout already exists or when no old directory is left; otherwise,
 * unless only validating, the base class creates a fresh backup directory, backupData copies the
 * three old trees into it, and applyPatch moves them under the new directory. If rollback is
 * requested after a patch status, restoreBackup deletes the new directory and copies each backup
 * back. Every method rereads its paths from the properties, so the class keeps no state of its
 * own.
 */
package validations;

import csbase.util.FileSystemUtils;

import java.io.File;
import java.util.List;

import validations.util.ValidatorUtils;

/**
 * Converte diretórios de configuração e dados de uma organização antiga para uma
 * organização nova.
 * 
 */
public final class PersistencyMoveValidation extends AbstractValidation {

    /**
     * Subdirectory names inside the backup directory, one per old tree; the shared-objects name is
     * also reused as the target subdirectory in getNewSharedObjectsDir.
     */
    private static final String BCK_USERDATA_SUBDIR_NAME = "usersdata";

    private static final String BCK_SHROBJS_SUBDIR_NAME = "shared-objects";

    private static final String BCK_PERS_SUBDIR_NAME = "persistent-data";

    /**
     * Property keys read through getMandatorySystemProperty; init refuses to proceed unless all
     * four resolve.
     */
    private static final String NEW_PERS_DIR_PROP =
            "Persistency.newDirectory";

    private static final String OLD_PERS_DIR_PROP =
            "Persistency.oldDirectory";

    private static final String OLD_SHR_OBJ_DIR_PROP =
            "SharedObjects.oldDirectory";

    private static final String OLD_USR_DAT_DIR_PROP =
            "UsersData.oldDirectory";

    public PersistencyMoveValidation() {
    }

    /**
     * Steps must run in this order: the new directory must not exist yet, is created, then users
     * data and shared objects are moved into their named subdirectories, and only then is the rest
     * of the old persistence directory moved. Any false return becomes PATCH_FAILED in the base
     * class, which allows rollback to restore the backups.
     */
    @Override
    protected boolean applyPatch() {
        File oldUsrDatDir = getFileProperty(OLD_USR_DAT_DIR_PROP);
        File oldShrObjDir = getFileProperty(OLD_SHR_OBJ_DIR_PROP);
        File newUsrDatDir = getNewUsersDataDir();
        File newShrObjDir = getNewSharedObjectsDir();
        File newPersDir = getFileProperty(NEW_PERS_DIR_PROP);

        // Refuses to merge into an existing directory, so a partial earlier layout makes the patch
        // fail here.
        if (FileSystemUtils.dirExists(newPersDir)) {
            String path = newPersDir.getAbsolutePath();
            this.logger.severe("Ja existe novo diretorio: " + path);
            return false;
        }

        if (!newPersDir.mkdirs()) {
            String path = newPersDir.getAbsolutePath();
            this.logger.severe("Falha na criação de: " + path);
            return false;
        }

        // File.renameTo is platform dependent and may fail, for example across file systems; a
        // failure stops the patch with earlier moves already done.
        if (!this.move(oldUsrDatDir, newUsrDatDir)) {
            return false;
        }

        if (!this.move(oldShrObjDir, newShrObjDir)) {
            return false;
        }

        File oldPersDir = getFileProperty(OLD_PERS_DIR_PROP);
        // listFiles gives null when the path is not a readable directory; null or empty skips the
        // loop. For example, an old entry "a.dat" becomes newPersDir/a.dat.
        File[] children = oldPersDir.listFiles();
        String sep = File.separator;
        if ((children != null) && (children.length > 0)) {

            for (File child : children) {

                String fileName = child.getName();
                String newPath = newPersDir.getAbsolutePath() + sep + fileName;
                File newFile = new File(newPath);
                String fmt = "Movendo elemento [%s] para novo diretório";
                String msg = String.format(fmt, newFile.getName());
                this.logger.fine(msg);

                if (!child.renameTo(newFile)) {
                    String path = newPersDir.getAbsolutePath();
                    this.logger.severe("Falha no move interno de: " + path);
                    return false;
                }
            }
        }

        // The deletion result is not checked, so the patch reports success once all moves
        // succeeded.
        FileSystemUtils.deleteRecursively(oldPersDir, this.logger);

        return true;
    }

    @Override
    protected void finish() {
    }

    /**
     * Yields null when the property value comes back null, which init uses to reject missing
     * configuration.
     */
    private File getFileProperty(String propName) {
        String dirPath = getMandatorySystemProperty(propName);
        if (dirPath == null) {
            return null;
        }
        return new File(dirPath);
    }

    /**
     * Built by string concatenation on the File's path, e.g. "/srv/new" gives
     * "/srv/new/shared-objects".
     */
    private File getNewSharedObjectsDir() {

        File newPersDir = this.getFileProperty(NEW_PERS_DIR_PROP);
        String subDirName = BCK_SHROBJS_SUBDIR_NAME;
        String newShrObjDirPath = newPersDir + File.separator + subDirName;
        File newShrObjDir = new File(newShrObjDirPath);
        return newShrObjDir;
    }

    /**
     * Users data goes to the "sga-groups" subdirectory of the new persistence directory, e.g.
     * "/srv/new/sga-groups".
     */
    private File getNewUsersDataDir() {

        File newPersDir = this.getFileProperty(NEW_PERS_DIR_PROP);
        String subDirName = "sga-groups";
        String newUsrDatDirPath = newPersDir + File.separator + subDirName;
        File newUsrDatDir = new File(newUsrDatDirPath);
        return newUsrDatDir;
    }

    /**
     * Only reached for failing statuses the base class does not word itself, which here are
     * INIT_FAILED, VALIDATION_FAILED and PATCH_FAILED.
     */
    @Override
    protected void getSpecificFailureMessage(Status status, List<String> output) {
        switch (status) {
            case INIT_FAILED:
                output.add("*** FALHA NA INICIALIZAÇÃO");
                break;
            case VALIDATION_FAILED:
                output.add("*** ESTRUTURA DE PERSISTENCIA NO FORMATO ANTIGO");
                break;
            case PATCH_FAILED:
                output.add("*** A CONVERSÃO DA PERSISTÊNCIA RESULTOU EM ERRO");
                break;
            default:
                output.add("ESTADO INVÁLIDO: " + status.toString());
        }
    }

    @Override
    protected String getStartMessage() {
        return "Convertendo estrutura de persistência do servidor";
    }

    /**
     * Called only for successful statuses, so VALIDATION_OK and PATCH_OK are the cases that occur.
     */
    @Override
    protected String getSuccessMessage(Status status) {
        switch (status) {
            case VALIDATION_OK:
                return "*** REESTRUTURAÇÃO DE PERSISTÊNCIA JÁ FOI FEITA";
            case PATCH_OK:
                return "*** REESTRUTURAÇÃO DE PERSISTÊNCIA REALIZADA COM SUCESSO";
            default:
                return "ESTADO INVÁLIDO: " + status.toString();
        }
    }

    /**
     * Relative paths are resolved against the working directory before comparing, so the same
     * directory given once relatively and once absolutely is still rejected.
     */
    @Override
    protected boolean init() {
        File oldPersDir = getFileProperty(OLD_PERS_DIR_PROP);
        File newPersDir = getFileProperty(NEW_PERS_DIR_PROP);
        File oldShrObjDir = getFileProperty(OLD_SHR_OBJ_DIR_PROP);
        File oldUsrDatDir = getFileProperty(OLD_USR_DAT_DIR_PROP);

        if ((null == oldShrObjDir) || (null == newPersDir)
                || (null == oldUsrDatDir) || (null == oldPersDir)) {
            return false;
        }
        String nPath = newPersDir.getAbsolutePath();
        String oPath = oldPersDir.getAbsolutePath();
        if (nPath.equals(oPath)) {
            String msg =
                    "O novo diretório de persistência não pode ser o mesmo do antigo!";
            this.logger.severe(msg);
            return false;
        }

        return true;
    }

    private boolean move(File srcDir, File dstDir) {
        String srcPath = srcDir.getAbsolutePath();
        String destPath = dstDir.getAbsolutePath();
        if (!srcDir.renameTo(dstDir)) {
            this.logger.severe("Falha no move: " + srcPath + " para "
                    + destPath);
            return false;
        }
        this.logger.fine("Movendo " + srcPath + " -> " + destPath);

        return true;
    }

    /**
     * Each backup subdirectory is cleared before copying so stale content does not mix with the
     * new copy; copy results are not checked and the method always returns true.
     */
    @Override
    protected boolean backupData() {

        String bckPath = this.getBackupDirPath();
        String sep = File.separator;

        File oldUsrDatDir = getFileProperty(OLD_USR_DAT_DIR_PROP);
        String bckUsrDatPath = bckPath + sep + BCK_USERDATA_SUBDIR_NAME;
        File bckUsrDatDir = new File(bckUsrDatPath);
        FileSystemUtils.deleteRecursively(bckUsrDatDir, this.logger);
        ValidatorUtils.copyDirectory(oldUsrDatDir, bckUsrDatDir, this.logger);

        File oldShrObjDir = getFileProperty(OLD_SHR_OBJ_DIR_PROP);
        String bckShrObjPath = bckPath + sep + BCK_SHROBJS_SUBDIR_NAME;
        File bckShrObjDir = new File(bckShrObjPath);
        FileSystemUtils.deleteRecursively(bckShrObjDir, this.logger);
        ValidatorUtils.copyDirectory(oldShrObjDir, bckShrObjDir, this.logger);

        File oldPersDir = getFileProperty(OLD_PERS_DIR_PROP);
        String bckPersPath = bckPath + sep + BCK_PERS_SUBDIR_NAME;
        File bckPersDir = new File(bckPersPath);
        FileSystemUtils.deleteRecursively(bckPersDir, this.logger);
        ValidatorUtils.copyDirectory(oldPersDir, bckPersDir, this.logger);

        return true;
    }

    /**
     * The new directory is removed first so moved content does not remain, then each old directory
     * is deleted and recreated from its backup copy; always returns true.
     */
    @Override
    protected boolean restoreBackup() {

        String bckPath = this.getBackupDirPath();
        String sep = File.separator;

        File newPersDir = getFileProperty(NEW_PERS_DIR_PROP);
        FileSystemUtils.deleteRecursively(newPersDir, this.logger);

        File oldUsrDatDir = getFileProperty(OLD_USR_DAT_DIR_PROP);
        String bckUsrDatPath = bckPath + sep + BCK_USERDATA_SUBDIR_NAME;
        File bckUsrDatDir = new File(bckUsrDatPath);
        FileSystemUtils.deleteRecursively(oldUsrDatDir, this.logger);
        ValidatorUtils.copyDirectory(bckUsrDatDir, oldUsrDatDir, this.logger);

        File oldShrObjDir = getFileProperty(OLD_SHR_OBJ_DIR_PROP);
        String bckShrObjPath = bckPath + sep + BCK_SHROBJS_SUBDIR_NAME;
        File bckShrObjDir = new File(bckShrObjPath);
        FileSystemUtils.deleteRecursively(oldShrObjDir, this.logger);
        ValidatorUtils.copyDirectory(bckShrObjDir, oldShrObjDir, this.logger);

        File oldPersDir = getFileProperty(OLD_PERS_DIR_PROP);
        String bckPersPath = bckPath + sep + BCK_PERS_SUBDIR_NAME;
        File bckPersDir = new File(bckPersPath);
        FileSystemUtils.deleteRecursively(oldPersDir, this.logger);
        ValidatorUtils.copyDirectory(bckPersDir, oldPersDir, this.logger);

        return true;
    }

    /**
     * Returns false only when the new layout is incomplete and at least one old directory still
     * exists. For example, if the new directory exists without sga-groups and the old users data
     * directory exists, this yields false and applyPatch then stops because the new directory
     * already exists.
     */
    @Override
    protected boolean validate() {
        File newPersDir = getFileProperty(NEW_PERS_DIR_PROP);
        File newUsrDatDir = getNewUsersDataDir();
        File newShrObjDir = getNewSharedObjectsDir();

        if (FileSystemUtils.dirExists(newPersDir)
                && FileSystemUtils.dirExists(newUsrDatDir)
                && FileSystemUtils.dirExists(newShrObjDir)) {
            this.logger.info("Novos diretórios de persistência já existem. VALIDADO!");
            return true;
        }

        File oldPersDir = getFileProperty(OLD_PERS_DIR_PROP);
        File oldShrObjDir = getFileProperty(OLD_SHR_OBJ_DIR_PROP);
        File oldUsrDatDir = getFileProperty(OLD_USR_DAT_DIR_PROP);
        boolean invalid =
                FileSystemUtils.dirExists(oldPersDir)
                        || FileSystemUtils.dirExists(oldUsrDatDir)
                        || FileSystemUtils.dirExists(oldShrObjDir);
        if (!invalid) {
            this.logger.info("Não existem os diretórios de persistência no formato antigo. VALIDADO!");
            return true;
        }

        return false;
    }

    /**
     * Marks the conversion as a one-time patch.
     */
    @Override
    protected boolean runsOnlyOnce() {
        return true;
    }
}
