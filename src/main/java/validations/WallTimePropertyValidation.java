package validations;

import csbase.util.FileSystemUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import tecgraf.javautils.core.io.FileUtils;

import validations.util.ValidatorUtils;

/**
 * Valida o valor da propriedade 'wallTimeSec' nos arquivos cmd.properties
 * de cada comando de cada um dos projetos.
 * <br>
 * Verifica se o valor da propriedade não é negativo.
 * <br>
 * Se valor do arquivo for negativo, então realiza um reparo a fim de excluir
 * o valor negativo pondo um comentário ("#") no início da linha da propriedade.
 */
public class WallTimePropertyValidation extends AbstractValidation {

  private static final String COMMANDS_DIRECTORY = ".cmds";

  private static final String COMMANDS_PROPERTIES = "cmd.properties";

  /**
   * Interface para visitador de arquivos.
   */
  interface FileVisitor {
    
    /**
     * Visita um arquivo.
     * 
     * @param file arquivo a ser visitado
     * 
     * @return {@code true} se a visita ao arquivo foi bem sucedida e o método
     *         de validar deve continuar visitando demais arquivos. Retorna
     *         {@code false} se o algoritmo deve parar de visitar os demais.
     */
    public boolean visit(File file);
  }

  /**
   * Propriedade única usada nas validações.
   */
  private static final String WALL_TIME_PROPERTY = "wallTimeSec";

  /**
   * Visitador (FileVisitor) de arquivos que implementa a validação do valor da
   * propriedade 'wallTimeSec' nos arquivos cmd.properties.
   */
  private final ValidateWallTimeProperty VALIDATE_WALL_TIME_PROPERTY = 
    new ValidateWallTimeProperty();

  /**
   * Visitador (FileVisitor) de arquivos que implementa o conserto da
   * propriedade 'wallTimeSec' nos arquivos cmd.properties que possuem valor
   * inválido, i.e. negativo.
   */
  private final FixWallTimeProperty FIX_WALL_TIME_PROPERTY =
    new FixWallTimeProperty();

  /**
   * Visitador (FileVisitor) de arquivos que implementa o backup dos arquivos
   * cmd.properties antes de o reparo ser executado.
   */
  private final BackupProperties BACKUP_PROPERTIES = new BackupProperties();

  /**
   * Visitador (FileVisitor) de arquivos que implementa a restauração dos
   * arquivos cmd.properties copiando-os do backup feito anteriormente para suas
   * respetivas localizações.
   */
  private final RestoreProperties RESTORE_PROPERTIES = new RestoreProperties();

  /**
   * Diretório de projetos.
   */
  private File projectDir;

  /**
   * @see AbstractValidation#init
   */
  @Override
  protected boolean init() {
    // Every visit starts from projectDir, so without it no step can run.
    projectDir = getProjectDir();
    if (projectDir == null) {
      return false;
    }
    return true;
  }

  /**
   * @see AbstractValidation#validate
   */
  @Override
  protected boolean validate() {
    // visita todos os arquivos cmd.properties para validar a propriedade
    // 'wallTimeSec'.
    return visitCommandsDirs(projectDir, VALIDATE_WALL_TIME_PROPERTY);
  }

  /**
   * @see AbstractValidation#backupData
   */
  @Override
  protected boolean backupData() {
    // visita todos os arquivos cmd.properties para fazer o backup deles.
    return visitCommandsDirs(projectDir, BACKUP_PROPERTIES);
  }

  /**
   * @see AbstractValidation#restoreBackup
   */
  @Override
  protected boolean restoreBackup() {
    // Restoring walks the backup tree, not projectDir. RestoreProperties maps each backup file
    // back to projectDir.
    File backupDir = new File(getBackupDirPath());
    // visita todos os arquivos cmd.properties para restaurar o backup deles nos
    // respectivos diretórios dos comandos.
    if (this.visitCommandsDirs(backupDir, RESTORE_PROPERTIES)) {
      // restaurou os arquivos com sucesso então apaga o backup.
      FileUtils.delete(backupDir);
      // The backup directory is deleted only after every file was restored. On a failure it is
      // kept for a later restore.
      return true;
    }
    return false;
  }

  /**
   * @see AbstractValidation#applyPatch
   */
  @Override
  protected boolean applyPatch() {
    // visita todos os arquivos cmd.properties para corrigir o problema da
    // propriedade 'wallTimeSec'.
    return this.visitCommandsDirs(projectDir, FIX_WALL_TIME_PROPERTY);
  }

  /**
   * @see AbstractValidation#finish
   */
  @Override
  protected void finish() {
    // Não há nada a ser executado na finalização.
  }

  /**
   * @see AbstractValidation#getStartMessage
   */
  @Override
  protected String getStartMessage() {
    return "Corrigindo propriedade '" + WALL_TIME_PROPERTY +
      "' com valor negativo nos comandos.";
  }

  /**
   * @see AbstractValidation#getSuccessMessage(Status)
   */
  @Override
  protected String getSuccessMessage(Status status) {

    switch (status) {
      case VALIDATION_OK:
        return "*** TODOS OS COMANDOS TEM UM VALOR VÁLIDO PARA A " +
          "PROPRIEDADE '" + WALL_TIME_PROPERTY + "'.";
      case PATCH_OK:
        return "*** A PROPRIEDADE '" + WALL_TIME_PROPERTY + "' FOI " +
          "CORRIGIDA EM TODOS OS COMANDOS.";
      default:
        // Only VALIDATION_OK and PATCH_OK are expected here. Any other status is reported by name.
        return "ESTADO INVÁLIDO: " + status.toString();
    }
    
  }

  /**
   * @see AbstractValidation#getSpecificFailureMessage(Status,List)
   */
  @Override
  protected void getSpecificFailureMessage(Status status, List<String> errors) {

    switch (status) {
      case INIT_FAILED:
        errors.add("*** FALHA NA INICIALIZAÇÃO");
        break;
      case VALIDATION_FAILED:
        errors.add("*** EXISTEM COMANDOS COM VALOR INVÁLIDO NA " + 
                   "PROPRIEDADE '" + WALL_TIME_PROPERTY + "'.");
        break;
      case PATCH_FAILED:
        errors.add("*** OCORRE UM ERRO AO TENTAR CORRIGIR A " + 
                   "PROPRIEDADE '" + WALL_TIME_PROPERTY + "' DE UM OU MAIS " +
                   "COMANDOS.");
        break;
      default:
        // Statuses without a specific text are reported by name.
        errors.add("ESTADO INVÁLIDO: " + status.toString());
    }

  }

  /**
   * Visita todos os arquivos cmd.properties dentro dos seguintes diretórios:
   * diretório de projetos, diretórios de usuários, diretórios de projetos e
   * diretórios de comandos.
   * 
   * @param prjDir diretório de projetos.
   * @param visitor objeto visitador responsável por tratar o arquivo cmd.properties
   * 
   * @return {@code true} se tratou todos os arquivos com sucesso, ou
   *         {@code false} se em algum dos demais o algoritmo que está usando o
   *         validador deve parar de tratar qualquer coisa.
   * 
   * @see FileVisitor
   */
  private boolean visitCommandsDirs(File prjDir, FileVisitor visitor) {

    // Expected layout: <prjDir>/<user>/<project>/.cmds/<command>/cmd.properties. The same walk is
    // used on the backup directory, which mirrors this layout.
    File[] users = FileSystemUtils.getSubDirs(prjDir);

    // With no user directories there is nothing to visit, so the walk succeeds.
    if ((users == null) || (users.length == 0)) {
      String path = prjDir.getAbsolutePath();
      logger.fine("Não há diretórios de usuários em: " + path);
      return true;
    }
    
    for (File aUser : users) {
      File[] aProjects = FileSystemUtils.getSubDirs(aUser);
      if ((aProjects == null) || (aProjects.length == 0)) {
        String path = aUser.getAbsolutePath();
        logger.fine("Não há diretórios de projetos em: " + path);
        continue;
      }
      for (File aProject : aProjects) {
        File cmds = new File(aProject, COMMANDS_DIRECTORY);
        // A project without a .cmds directory is skipped silently.
        if (cmds.exists()) {
          File[] aCmds = FileSystemUtils.getSubDirs(cmds);
          if ((aCmds == null) || (aCmds.length == 0)) {
            String path = cmds.getAbsolutePath();
            logger.fine("Não há diretórios de comandos em: " + path);
            continue;
          }
          for (File aCmd : aCmds) {
            // The visitor is called whether or not cmd.properties exists in the command directory.
            // Each visitor handles a missing file itself.
            File propertiesFile = new File(aCmd, COMMANDS_PROPERTIES);
            // Visita cada arquivo cmd.properties.
            if (!visitor.visit(propertiesFile)) {
              // The first visitor failure stops the whole walk. Files after it are not visited.
              return false;
            }
          }
        }
      }
    }

    return true;

  }

  /**
   * @see AbstractValidation#runsOnlyOnce()
   */
  @Override
  protected boolean runsOnlyOnce() {
    // The patch must not be repeated. After one run the negative values are already commented out.
    return true;
  }

  /**
   * Visitador de arquivos que implementa a cópia dos arquivos cmd.properties para
   * dentro do diretório de backups.
   */
  class BackupProperties implements FileVisitor {

    public boolean visit(File properties) {

      // The command, .cmds, project and user directories are read from the file's four parent
      // levels. For example, <prj>/u1/p1/.cmds/c1/cmd.properties is backed up to
      // <backup>/u1/p1/.cmds/c1/cmd.properties.
      File cmd = properties.getParentFile();
      File commands = cmd.getParentFile();
      File project = commands.getParentFile();
      File user = project.getParentFile();

      // points to path <user>/<project>/<commands>/<command>
      String bkpCmdPath = (user.getName() + File.separatorChar +
                           project.getName() + File.separatorChar +
                           commands.getName() + File.separator +
                           cmd.getName());

      // points to path <backup>/<user>/<project>/<commands>/<command>
      File bkpCmd = new File(getBackupDirPath(), bkpCmdPath);

      // mkdirs creates every missing level of the backup path. An existing directory is reused.
      if (!bkpCmd.exists() && !bkpCmd.mkdirs()) {
        // Se o caminho não existe e não consegue criar todos os diretórios
        // indicados por 'bkpCmd' então retorna erro.
        logger.severe("Erro criando diretório de backup '" +
                      bkpCmd.getAbsolutePath() + "'");
        return false;
      }

      // points to path <backup>/<user>/<project>/<commands>/<command>/
      // cmd.properties
      File bkpProperties = new File(bkpCmd, properties.getName());

      // Faz a cópia do arquivo.
      if (!ValidatorUtils.copyFile(properties, bkpProperties, logger, true)) {
        logger.severe(String.format("erro fazendo backup do arquivo '%s' do " +
                                    "usuário %s", properties.getAbsolutePath(),
                                    user.getName()));
        return false;
      }

      return true;

    }

  }

  /**
   * Visitador de arquivos que implementa a restauração do backup,
   * i.e. faz a cópia dos arquivos de backup de volta para os respectivos diretórios
   * de comandos de cada usuário.
   */
  class RestoreProperties implements FileVisitor {

    public boolean visit(File bkpProperties) {

      File bkpCmd = bkpProperties.getParentFile();
      File bkpCommands = bkpCmd.getParentFile();
      File bkpProject = bkpCommands.getParentFile();
      File bkpUser = bkpProject.getParentFile();

      // Rebuilds the relative path u1/p1/.cmds/c1 from the backup file's parents and resolves it
      // under projectDir.
      String cmdPath = (bkpUser.getName() + File.separatorChar +
                        bkpProject.getName() + File.separatorChar +
                        bkpCommands.getName() + File.separator +
                        bkpCmd.getName());

      // points to path <projects>/<user>/<project>/<commands>/<command>
      File cmd = new File(projectDir, cmdPath);

      // The command directory is not recreated. If it no longer exists, the restore stops with an
      // error.
      if (!cmd.exists()) {
        // Se o caminho não existe, então retorna com erro.
        logger.severe("Diretório do comando '" + cmd.getAbsolutePath() +
                      "' não existe");
        return false;
      }
      
      // points to path <projects>/<user>/<project>/<commands>/<command>/
      // cmd.properties
      File properties = new File(cmd, bkpProperties.getName());

      // Copia o arquivo do backup de volta para o diretório do comando.
      if (!ValidatorUtils.copyFile(bkpProperties, properties, logger, false)) {
        logger.severe(String.format("Erro restaurando arquivo '%s' do usuário %s",
                                    bkpProperties.getAbsolutePath(),
                                    bkpUser.getName()));
        return false;
      }

      // Como 'bkpCmd' não vai ser usado mais devido aos dados estarem no local
      // correto dos comandos, então será excluído.
      FileUtils.delete(bkpCmd);

      // Each restored command directory has already been removed from the backup. If a later file
      // fails, a new restore only finds the files not yet restored.
      return true;

    }

  }

  /**
   * Visitador de arquivos que implementa a validação do valor da propriedade 
   * 'wallTimeSec' nos arquivos cmd.properties.
   */
  class ValidateWallTimeProperty implements FileVisitor {

    public boolean visit(File propertiesFile) {

      if (propertiesFile.exists()) {

        FileInputStream inStream = null;

        try {

          inStream = new FileInputStream(propertiesFile);

          Properties properties = new Properties();
          properties.load(inStream);

          // A file without the property is valid. A value of zero is valid, and only a negative
          // integer makes this visit return false, which stops the walk.
          if (properties.containsKey(WALL_TIME_PROPERTY)) {

            // Se a propriedade está declarada, então obtém os valores.
            int wallTime = Integer
              .valueOf(properties.getProperty(WALL_TIME_PROPERTY).trim());
            return (wallTime >= 0);

          }

        } catch (Exception e) {

          // A value that Integer.valueOf cannot parse lands here too. It is only logged, and the
          // method then falls through to return true.
          logger.exception("Exceção tentando ler o arquivo '" +
                           propertiesFile.getAbsolutePath() + "'", e);

        } finally {

          try {

            if (inStream != null) {
              inStream.close();
            }

          } catch (IOException e) {

            logger.exception(String.format("Erro fechando stream para o arquivo '%s'",
                                           propertiesFile.getAbsolutePath()), e);

          }

        }

      } else {

        logger.warning("Arquivo '" + propertiesFile.getAbsolutePath() +
                   "' não encontrado");

      }

      // A missing file also counts as valid, so the walk goes on to the next command.
      return true;

    }

  }

  /**
   * Visitador de arquivos que implementa o conserto no problema do valor da
   * propriedade 'wallTimeSec' nos arquivos cmd.properties.
   */
  class FixWallTimeProperty implements FileVisitor {

    public boolean visit(File properties) {

      if (properties.exists()) {

        File cmd = properties.getParentFile();
        File commands = cmd.getParentFile();
        File project = commands.getParentFile();
        File user = project.getParentFile();

        // points to path <user>/<project>/<commands>/<command>/cmd.properties
        String bkpPropertiesPath = (user.getName() + File.separatorChar +
                                    project.getName() + File.separatorChar +
                                    commands.getName() + File.separator +
                                    cmd.getName() + File.separator +
                                    properties.getName());

        // points to path <backup>/<user>/<project>/<commands>/<command>/
        // cmd.properties
        File bkpProperties = new File(getBackupDirPath(), bkpPropertiesPath);

        BufferedReader reader = null;
        BufferedWriter writer = null;

        // The original file is deleted before anything is opened, and its new content is read only
        // from the backup copy at <backup>/<user>/<project>/.cmds/<command>/cmd.properties. So
        // backupData must have run for this same tree before applyPatch.
        try {

          // Remove o arquivo original; ele é reescrito a partir do backup.
          properties.delete();

          // Abre o arquivo de backup para leitura e o arquivo original para
          // escrita.
          reader = new BufferedReader(new FileReader(bkpProperties));
          writer = new BufferedWriter(new FileWriter(properties));

          String line;
          // readLine strips the line terminator and newLine writes the platform separator, so line
          // endings may change even on lines copied as they are.
          while ((line = reader.readLine()) != null) {

            // Se é a propriedade wallTimeSec, e o valor é negativo, então
            // escreve a linha comentada.
            if (line.matches("\\s*" + WALL_TIME_PROPERTY + "\\s*[=\\s]\\s*" +
                             "-\\d+\\s*")) {

              // The pattern matches the whole line: optional blanks, wallTimeSec, then '=' or
              // whitespace, then a minus sign and digits. For example, "  wallTimeSec = -30" and
              // "wallTimeSec -5" become "# wallTimeSec = ", and the negative number is dropped.
              // "wallTimeSec=-0" also matches. A line with a ':' separator or trailing text is
              // copied unchanged.
              writer.write("# " + WALL_TIME_PROPERTY + " = ");

            } else {

              // Se não é a propriedade que se deseja, então copia a linha como
              // está.
              writer.write(line);

            }

            // Adiciona uma nova linha, dado que a linha lida é tirada o final.
            writer.newLine();

          }

          // Flusha as escritas feitas no arquivo destino.
          writer.flush();

        } catch (Exception e) {

          logger.exception("Erro tentando ler o arquivo '" +
                           bkpProperties.getAbsolutePath() + "' e escrever " +
                           "no arquivo '" +properties.getAbsolutePath() + "'",
                           e);
          return false;

        } finally {

          try {

            if (writer != null) {
              writer.close();
            }

          } catch (IOException e) {

            logger.exception(String.format("Erro fechando stream para o " +
                                           "arquivo '%s'",
                                           properties.getAbsolutePath()), e);

          }

          try {

            if (reader != null) {
              reader.close();
            }

          } catch (IOException e) {

            logger.exception(String.format("Erro fechando stream para o " +
                                           "arquivo '%s'",
                                           bkpProperties.getAbsolutePath()), e);

          }

        }

      } else {

        logger.warning("Arquivo '" + properties.getAbsolutePath() +
                   "' não encontrado");

      }

      // A missing cmd.properties is only logged and does not stop the walk. Only an exception
      // while reading or writing returns false.
      return true;
    }

  }

}
