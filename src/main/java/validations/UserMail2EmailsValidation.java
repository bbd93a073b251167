/*
 * Migrates persisted user records, each stored as a serialized Hashtable of attributes, from a
 * single "mail" string to an "emails" string array. init reads every file in the users directory
 * into memory, and the other steps all work from that list and those paths: validate checks it,
 * applyPatch rewrites the affected files in place, and backupData and restoreBackup copy whole
 * files to and from a temporary folder. When the users directory or its property is missing, a
 * terminate flag turns the run into a no-op that reports a warning instead of failing.
 */
package validations;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import tecgraf.javautils.core.io.FileUtils;

import validations.util.ValidatorUtils;

/**
 * Este patch realiza a transformação do atributo String mail para String[]
 * emails na persistência dos usuários.
 */
public class UserMail2EmailsValidation extends AbstractValidation {

  /**
   * System property naming the directory that holds one serialized file per user.
   */
  private static final String USERS_DIR_PROPERTY = "UsersData.directory";
  /**
   * Appended to getTempDirPath() to form the backup folder, so backups land under
   * <temp>/persistency/users.
   */
  private static final String BKP_USER_SUBDIR =
    File.separator + "persistency" + File.separator + "users";
  private static final String OLD_EMAIL_ATTRIBUTE_KEY = "mail";
  private static final String NEW_EMAIL_ATTRIBUTE_KEY = "emails";
  private static final String LOGIN_ATTRIBUTE_KEY = "login";

  /**
   * Extension taken from the first listed user file and reused to rebuild file names when writing
   * patched users.
   */
  private String fileExtension;
  private File usersDir;
  private String usersBkpPath;
  /**
   * Attribute tables of every user file, filled by init; validate and applyPatch mutate or inspect
   * these same objects.
   */
  private List<Hashtable<String, Object>> usersAttributes;

  /**
   * Set when there is nothing to migrate; validate then passes at once and runsOnlyOnce returns
   * false.
   */
  private boolean terminate = false; // apenas para o caso de instalar-se em um
  // ambiente novo.
  private String warning = null;

  @Override
  protected boolean init() {
    String usersDirPath =
      getMandatorySystemProperty(UserMail2EmailsValidation.USERS_DIR_PROPERTY);

    // propriedade não está definida
    if (usersDirPath == null) {
      this.terminate = true;
      this.warning =
        String
          .format(
            "Devido a ausência da propriedade %s, considerou-se que esse é um novo servidor e devido a isso, o diretório de persistência dos usuários não existe.",
            UserMail2EmailsValidation.USERS_DIR_PROPERTY);
      // Returning true keeps init from failing; the terminate flag plus warning carry the outcome
      // to getSuccessMessage.
      return true;
    }

    this.usersDir = new File(usersDirPath);

    // diretório de usuários não existe
    if (!this.usersDir.exists()) {
      this.terminate = true;
      this.warning =
        String
          .format(
            "Devido a inexistência do diretório '%s' de persistência dos usuários, considerou-se que esse é um novo servidor ou a propriedade %s está apontando para o diretório errado.",
            this.usersDir.getAbsolutePath(),
            UserMail2EmailsValidation.USERS_DIR_PROPERTY);
      return true;
    }

    this.usersAttributes = new ArrayList<Hashtable<String, Object>>();
    this.usersBkpPath =
      this.getTempDirPath() + UserMail2EmailsValidation.BKP_USER_SUBDIR;
    File[] usersFiles = this.usersDir.listFiles();
    // An empty directory leaves usersAttributes empty, so validate passes and applyPatch writes
    // nothing.
    if ((usersFiles == null) || (usersFiles.length == 0)) {
      String path = this.usersDir.getAbsolutePath();
      logger.fine("Nada a fazer na persistência em: " + path);
      return true;
    }

    String firstUserFileName = usersFiles[0].getName();
    // Takes the second dot-separated token, e.g. "alice.dat" yields "dat".
    this.fileExtension = firstUserFileName.split("\\.")[1].trim();

    ObjectInputStream in;
    // inx is advanced before each read, so inx - 1 in the catch blocks points at the file that
    // failed.
    int inx = 0;
    try {
      while (inx < usersFiles.length) {
        File aUserFile = usersFiles[inx++];

        in = null;
        try {
          in =
            new ObjectInputStream(new DataInputStream(new BufferedInputStream(
              new FileInputStream(aUserFile))));

          // Each file must hold a single serialized Hashtable; any other content ends in
          // ClassNotFoundException or IOException and init returns false.
          Hashtable<String, Object> attributes =
            (Hashtable<String, Object>) in.readObject();
          this.usersAttributes.add(attributes);
        }
        finally {
          if (in != null) {
            try {
              in.close();
            }
            catch (IOException e) {
              this.logger.exception(
                "Erro fechando o arquivo de usuário '" + aUserFile.getPath()
                  + "'.", e);
              // A failure to close aborts the whole load, even though the record was already added
              // to the list.
              return false;
            }
          }
        }
      }
    }
    catch (FileNotFoundException e) {
      this.logger.exception(
        "O arquivo de usuário '" + usersFiles[inx - 1].getPath()
          + "' não foi encontrado.", e);
      return false;
    }
    catch (IOException e) {
      this.logger.exception(
        "Erro tentando ler o arquivo de usuário '"
          + usersFiles[inx - 1].getPath() + "'.", e);
      return false;
    }
    catch (ClassNotFoundException e) {
      this.logger.exception(
        "Erro tentando ler o arquivo de usuário '"
          + usersFiles[inx - 1].getPath() + "'.", e);
      return false;
    }

    return true;
  }

  @Override
  protected String getStartMessage() {
    return "Transformando o atributo MAIL:String em EMAILS:String[] nos usuários.";
  }

  @Override
  protected void getSpecificFailureMessage(Status status, List<String> errors) {
    // Adds one message per failure status; unknown statuses are reported as invalid.
    switch (status) {
      case INIT_FAILED:
        errors.add("Falha na inicialização");
        break;
      case VALIDATION_FAILED:
        errors
          .add("Existem usuários com o atributo MAIL:String ou sem o atributo EMAILS:String[]");
        break;
      case PATCH_FAILED:
        errors
          .add("Ocorre um erro ao tentar corrigir alterar o atributo MAIL:String de um ou mais usuários.");
        break;
      default:
        errors.add("Estado inválido: " + status.toString());
    }
  }

  @Override
  protected String getSuccessMessage(Status status) {
    switch (status) {
      case VALIDATION_OK:
        // A terminated run reaches VALIDATION_OK because validate returns true, so the warning is
        // shown as the success text.
        if (this.terminate) {
          if (this.warning != null) {
            return String.format(
              "A execução do validador %s foi interrompida. %s",
              getClass().getSimpleName(), this.warning);
          }
          return String
            .format(
              "A execução do validador %s foi interrompida por razão desconhecida.",
              getClass().getSimpleName());
        }
        return "Não há usuário com atributo MAIL:String e todos tem o atributo EMAILS:String[]";
      case PATCH_OK:
        return "O atributo MAIL:String foi transformado para EMAILS:String[] com sucesso em todos os usuários.";
      default:
        return "Estado inválido: " + status.toString();
    }
  }

  @Override
  protected boolean backupData() {
    File usersBkp = new File(this.usersBkpPath);
    // Creates the backup folder, including parents, only when it is absent.
    if (!usersBkp.exists() && !usersBkp.mkdirs()) {
      String msg = "Erro criando backup em: '" + this.usersBkpPath + "'";
      this.logger.severe(msg);
      return false;
    }

    // Lists the directory again rather than reusing init's list, so the backup reflects the files
    // present at this moment.
    File[] usersFiles = this.usersDir.listFiles();
    if ((usersFiles == null) || (usersFiles.length == 0)) {
      String path = this.usersDir.getAbsolutePath();
      logger.fine("Nada a fazer backup em: " + path);
      return true;
    }

    for (File file : usersFiles) {
      File bkpFile = new File(usersBkp, file.getName());
      // Each file keeps its name inside the backup folder; the first copy failure stops the backup
      // with false.
      if (!ValidatorUtils.copyFile(file, bkpFile, this.logger, true)) {
        String path = file.getAbsolutePath();
        String err =
          String.format("Erro fazendo backup do arquivo '%s'", path);
        this.logger.severe(err);
        return false;
      }
    }

    return true;
  }

  @Override
  protected boolean restoreBackup() {
    File usersBkp = new File(this.usersBkpPath);
    if (!usersBkp.exists()) {
      String err =
        String.format(
          "O diretório de backup '%s' não foi encontrado.", this.usersBkpPath);
      this.logger.severe(err);
      return false;
    }

    File[] usersBkpFiles = usersBkp.listFiles();
    if ((usersBkpFiles == null) || (usersBkpFiles.length == 0)) {
      String path = usersBkp.getAbsolutePath();
      String msg = "Nada restaurar em: " + path + " (backup)";
      logger.fine(msg);
      // An empty backup folder is removed and counted as a successful restore.
      FileUtils.delete(usersBkp);
      return true;
    }

    for (File bkpFile : usersBkpFiles) {
      // Restored files overwrite their namesakes in the users directory.
      File file = new File(this.usersDir, bkpFile.getName());

      if (!ValidatorUtils.copyFile(bkpFile, file, this.logger, true)) {
        this.logger.severe(String.format(
          "Erro restaurando arquivo '%s' para o diretório '%s'",
          bkpFile.getAbsolutePath(), this.usersDir.getAbsolutePath()));
        return false;
      }
    }
    // The backup folder is deleted only after every file was copied back.
    FileUtils.delete(usersBkp);
    return true;
  }

  @Override
  protected boolean validate() {
    if (this.terminate) {
      return true;
    }

    // retorna falso caso os campos não estejam disponíveis corretamente
    for (Hashtable<String, Object> attributes : this.usersAttributes) {
      if (attributes.containsKey(OLD_EMAIL_ATTRIBUTE_KEY)) {
        return false;
      }
      if (!attributes.containsKey(NEW_EMAIL_ATTRIBUTE_KEY)) {
        return false;
      }
    }

    return true;
  }

  @Override
  protected boolean applyPatch() {
    // ir corrigindo os arquivos que estão errados apenas por uma
    // transformação mecânica, os demais que têm ambos ou erraram nessa
    // alteração devem ser corrigidos manualmente o que faz com que o patch
    // deva parar a execução
    for (Hashtable<String, Object> attributes : this.usersAttributes) {
      // A user with both keys cannot be converted mechanically: the patch stops with false, and
      // users earlier in the list that were already rewritten stay rewritten on disk.
      if (attributes.containsKey(OLD_EMAIL_ATTRIBUTE_KEY)
        && attributes.containsKey(NEW_EMAIL_ATTRIBUTE_KEY)) {
        String userLogin = attributes.get(LOGIN_ATTRIBUTE_KEY).toString();
        String oldAttr = "MAIL:String mail";
        String newAttr = "EMAILS:String[] emails";
        String err = String.format(
          "Erro: O usuário %s tem atributos (%s) e (%s)!", userLogin, oldAttr,
          newAttr);
        logger.warning(err);
        return false;
      }

      // Users already holding only "emails" are left untouched and their files are not rewritten.
      if (attributes.containsKey(NEW_EMAIL_ATTRIBUTE_KEY)) {
        continue;
      }

      if (attributes.containsKey(OLD_EMAIL_ATTRIBUTE_KEY)) {
        String email = attributes.get(OLD_EMAIL_ATTRIBUTE_KEY).toString();
        String[] emails = new String[] { email };
        attributes.put(NEW_EMAIL_ATTRIBUTE_KEY, emails);
        attributes.remove(OLD_EMAIL_ATTRIBUTE_KEY);
      }
      // caso o usuário não tenha nem mail em emails (situação muito excepcional)
      else {
        // With neither key, an empty array is stored so the record still gains "emails".
        String[] emails = new String[0];
        attributes.put(NEW_EMAIL_ATTRIBUTE_KEY, emails);
      }

      // grava a transformação feita
      String loginString = attributes.get(LOGIN_ATTRIBUTE_KEY).toString();
      File userFile =
        new File(this.usersDir, loginString + "." + this.fileExtension);

      ObjectOutputStream out = null;
      try {
        out =
          new ObjectOutputStream(new DataOutputStream(new BufferedOutputStream(
            new FileOutputStream(userFile))));
        out.writeObject(attributes);
        // Flushes the buffered streams so a write error surfaces here as IOException rather than
        // only on close.
        out.flush();
      }
      catch (FileNotFoundException e) {
        this.logger.exception(
          "Erro, o arquivo '" + userFile.getPath() + "' não foi encontrado.",
          e);
        return false;
      }
      catch (IOException e) {
        this.logger.exception(
          "Erro escrevendo no arquivo '" + userFile.getPath() + "'.", e);
        return false;
      }
      finally {
        if (out != null) {
          try {
            // A close failure is also reported as a patch failure, since the file may be
            // incomplete.
            out.close();
          }
          catch (IOException e) {
            this.logger.exception(
              "Erro fechando o arquivo '" + userFile.getPath() + "'.", e);
            return false;
          }
        }
      }
    }

    return true;
  }

  @Override
  protected void finish() {
    // do nothing
  }

  @Override
  protected boolean runsOnlyOnce() {
    // A run that found no persistence directory may run again later, for example once the property
    // is configured.
    return !this.terminate;
  }
}
