/*
 * Copies resource files shipped inside fixed OSGi bundles into an installation directory. The
 * get*Files methods walk each bundle's entries through updateBundleFiles, add the URLs of entries
 * to copy to the caller's addFiles list, and return how many were added. On an update, an
 * OMManifest decides per file, and files changed locally since the last install go to promptFiles
 * instead. migrateFile writes one such URL to disk, backing up existing files in the client
 * bin/perl or elvilix.war folders and skipping protected names. On Windows it also registers a dll
 * with RegAsm, places Visual Studio addin files and copies MSBuild files.
 */
package com.elvilix.machineconfig.core;

import com.elvilix.core.Utils;
import com.elvilix.machineconfig.core.models.Config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * migrate client and kb contributions to install dir
 */
public class MigrateResources {

    // used to define the directories that need to have a backup kept for
    // updates
    private static final String[] CLIENT_BACKUP_DIRS = { "client/bin/", "client/perl/" };
    /**
     * Compared by indexOf against an absolute path whose separators are turned into '/', so any
     * path containing /elvilix.war/ matches, wherever it sits.
     */
    private static final String[] KB_BACKUP_DIRS = { "/elvilix.war/" };

    // used to define files that should not be overwritten on update
    private static final String[] DO_NOT_OVERWRITE = { "web.xml", "license.kb" };

    /**
     * Fresh-install collection for the two client bundles: with no manifest, every entry that
     * passes the filter and is not already listed is queued. Returns only the number newly added
     * by these two bundles.
     */
    public static int getClientFiles( String installDir , List addFiles ) {

        int numberFiles = 0;
        numberFiles += updateBundleFiles( Platform.getBundle( InstallManifests.CLC_WORKFLOW_CORE ) , installDir ,
                addFiles );
        numberFiles += updateBundleFiles( Platform.getBundle( InstallManifests.CLC_MEISTER_CORE ) , installDir ,
                addFiles );
        return numberFiles;
    }

    /**
     * Update collection for the client bundles; each bundle is scanned only if its update flag is
     * set, and both are checked against the same client manifest. promptFiles must be non-null
     * here, because a manifest that refuses a file sends it to that list.
     */
    public static int getClientUpdateFiles( String installDir , List addFiles , InstallManifests manifests , List promptFiles ) {

        int numberFiles = 0;
        if( manifests.updateWorkflowCore() ) {

            numberFiles += updateBundleFiles( Platform.getBundle( InstallManifests.CLC_WORKFLOW_CORE ) , installDir ,
                    addFiles , manifests.getClcManifest() , promptFiles );
        }
        if( manifests.updateMeisterCore() ) {

            numberFiles += updateBundleFiles( Platform.getBundle( InstallManifests.CLC_MEISTER_CORE ) , installDir ,
                    addFiles , manifests.getClcManifest() , promptFiles );
        }
        return numberFiles;
    }

    /**
     * Fresh-install collection for the four KB bundles, summing what each one adds to the shared
     * addFiles list.
     */
    public static int getKBFiles( String installDir , List addFiles ) {

        int numberFiles = 0;
        numberFiles += updateBundleFiles( Platform.getBundle( InstallManifests.KBS_FRAMEWORK ) , installDir ,
                addFiles );
        numberFiles += updateBundleFiles( Platform.getBundle( InstallManifests.KBS_BUSINESS ) , installDir ,
                addFiles );
        numberFiles += updateBundleFiles( Platform.getBundle( InstallManifests.KBS_META ) , installDir ,
                addFiles );
        numberFiles += updateBundleFiles( Platform.getBundle( InstallManifests.KBS_MEISTER_META ) ,
                installDir , addFiles );
        return numberFiles;
    }

    /**
     * Update counterpart of getKBFiles, driven by the KB manifest; locally edited files go to
     * promptFiles.
     */
    public static int getKBUpdateFiles( String installDir , List addFiles , InstallManifests manifests ,
            List promptFiles ) {

        int numberFiles = 0;
        // Each flag is tested on its own, so any subset of the four bundles can be scanned; they
        // all use the single KB manifest.
        if( manifests.updateKBSFramework() ) {

            numberFiles += updateBundleFiles( Platform.getBundle( InstallManifests.KBS_FRAMEWORK ) ,
                    installDir , addFiles , manifests.getKbManifest() , promptFiles );
        }
        if( manifests.updateKBSBusiness() ) {

            numberFiles += updateBundleFiles( Platform.getBundle( InstallManifests.KBS_BUSINESS ) ,
                    installDir , addFiles , manifests.getKbManifest() , promptFiles );
        }
        if( manifests.updateKBSMeta() ) {

            numberFiles += updateBundleFiles( Platform.getBundle( InstallManifests.KBS_META ) , installDir ,
                    addFiles , manifests.getKbManifest() , promptFiles );
        }
        if( manifests.updateKBSMeisterMeta() ) {

            numberFiles += updateBundleFiles( Platform.getBundle( InstallManifests.KBS_MEISTER_META ) ,
                    installDir , addFiles , manifests.getKbManifest() , promptFiles );
        }
        return numberFiles;
    }

    /**
     * Uses the same two client bundles, so the result equals getClientFiles.
     */
    public static int getRBSFiles( String installDir , List addFiles ) {

        return getClientFiles( installDir , addFiles );
    }

    /**
     * Fresh-install form: the null manifest makes fileShouldBeUpdated accept every file, so the
     * null promptFiles is never used.
     */
    private static int updateBundleFiles( Bundle bundle , String installDir , List addFiles ) {

        return updateBundleFiles( bundle , installDir , addFiles , null , null );
    }

    /**
     * Core scan: walks every entry of the bundle recursively, filters it, and either queues it in
     * addFiles (counted) or records it in promptFiles (not counted).
     */
    @SuppressWarnings( "unchecked" )
    private static int updateBundleFiles( Bundle bundle , String installDir , List addFiles ,
            OMManifest manifest , List promptFiles ) {

        int numberFiles = 0;
        // A null list gives 0 without logging; a null bundle, such as an uninstalled one, gives 0
        // and a log entry.
        if( addFiles == null ) {

            return numberFiles;
        }
        if( bundle == null ) {

            Activator.log( "Null bundle" );
            return numberFiles;
        }
        // Pattern "*" with recursion true asks for all files and folders at any depth of the
        // bundle.
        Enumeration e = bundle.findEntries( "/" , "*" , true );
        while( e.hasMoreElements() ) {

            // Example: "/client/bin/run.sh" passes and maps to installDir/client/bin/run.sh, while
            // "/com/x/Y.class", "/META-INF/MANIFEST.MF" and "/a/CVS/Entries" are skipped, as are
            // folder entries ending in "/".
            URL bundleElement = ( URL )e.nextElement();

            // skip directories, class files, anything starting with
            // /META- or /Meta-, and CVS entries
            if( !bundleElement.getPath().endsWith( "/" )
                    && !bundleElement.getPath().startsWith( "/com/" )
                    && !bundleElement.getPath().startsWith( "/Meta-" )
                    && !bundleElement.getPath().startsWith( "/META-" )
                    && !( bundleElement.getPath().indexOf( "/CVS/" ) > -1 ) ) {

                // The leading "/" of the entry path does not make it absolute here; File(parent,
                // child) joins it under installDir.
                File installedFile = new File( installDir , bundleElement.getPath() );
                // Matched by URL equality, so an entry already queued, for example by an earlier
                // call with the same list, is neither re-added nor counted again.
                if( !addFiles.contains( bundleElement ) ) {

                    // With a null manifest every remaining entry is queued, so promptFiles is never
                    // touched on the fresh-install path and may be null there; with a manifest,
                    // promptFiles must be non-null or the else branch throws.
                    if( fileShouldBeUpdated( installedFile , manifest ) ) {

                        addFiles.add( bundleElement );
                        numberFiles++;
                    } else {

                        // prompt file contains files that have been modified
                        // since the previous installation
                        if( !promptFiles.contains( bundleElement ) ) {

                            // Keeps each changed file listed once across calls sharing the same
                            // list.
                            promptFiles.add( bundleElement );
                        }
                    }
                }
            }
        }
        return numberFiles;
    }

    // Check to see if file needs to be updated
    private static boolean fileShouldBeUpdated( File installedFile , OMManifest manifest ) {

        // No manifest means a fresh install, where everything is overwritten.
        if( manifest == null ) {

            return true;
        }

        // should be updated if file does not currently exist
        if( !installedFile.exists() ) {

            // A missing file cannot hold local edits, so it is always copied, even during an
            // update.
            return true;
        }

        // Should only update files if they haven't been updated since last
        // install or update
        if( installedFile.isFile() ) {

            // The manifest decides from the absolute path and the current modification time. A
            // path that exists but is not a regular file, such as a folder, falls through to false
            // and is prompted.
            if( manifest.fileShouldBeUpdated( installedFile.getAbsolutePath() , installedFile
                    .lastModified() ) ) {

                return true;
            }
        }
        return false;
    }

    public static String migrateFile( String installDir , URL bundleElement , String backupDir )
            throws IOException, FileNotFoundException {

        // Mirrors the bundle path under installDir, as in updateBundleFiles; the result of mkdirs
        // is not checked.
        File installedFile = new File( installDir , bundleElement.getPath() );

        // create the directories
        File dir = new File( installedFile.getParent() );
        dir.mkdirs();

        // if any of the files listed in DO_NOT_OVERWRITE exist, don't overwrite
        for( int i = 0; i < DO_NOT_OVERWRITE.length; i++ ) {

            // Suffix match on the full path, so ".../WEB-INF/web.xml" is kept when it exists; any
            // path ending in those characters counts. Returning "" tells the caller nothing was
            // written.
            if( installedFile.getAbsolutePath().endsWith( DO_NOT_OVERWRITE[ i ] ) && installedFile.exists() ) {

                return "";
            }
        }

        // For client and kb files, copy the current resource to some backup
        // location
        if( installedFile.exists() ) {

            // Backups keep the same relative path under backupDir, e.g.
            // backupDir/client/bin/run.sh, and are made only before the file is overwritten.
            if( needsBackup( installedFile ) ) {

                backupFile( installedFile , new File( backupDir , bundleElement.getPath() ) );
            }
        }

        // copy the new resource to current location
        InputStream is = bundleElement.openStream();
        // Opening the stream truncates any existing file; the loop copies 4096 bytes at a time
        // until read returns -1.
        FileOutputStream fos = new FileOutputStream( installedFile );
        byte[] buffer = new byte[ 4096 ];
        int bytesRead;

        while( ( bytesRead = is.read( buffer ) ) >= 0 ) {

            fos.write( buffer , 0 , bytesRead );
        }
        is.close();
        fos.close();

        // put the omint.jar in the right location
        if( installedFile.getCanonicalPath().endsWith( "elvilix.war\\omint.jar" )
                || installedFile.getCanonicalPath().endsWith( "elvilix.war/omint.jar" ) ) {

            File nextFile = new File( installedFile.getParent() , "WEB-INF/lib/omint.jar" );

            dir = new File( nextFile.getParent() );
            dir.mkdirs();
            is = bundleElement.openStream();
            fos = new FileOutputStream( nextFile );

            while( ( bytesRead = is.read( buffer ) ) >= 0 ) {

                fos.write( buffer , 0 , bytesRead );
            }
            is.close();
            fos.close();
        }

        // Windows-specific steps: dll registration, VS IDE addins and MSBuild files
        if( Utils.isWin32() ) {

            // The canonical path is used for all the Windows suffix checks below.
            String canonPath = installedFile.getCanonicalPath();

            // RegAsm is first looked up on PATH, where an empty result means not found, then under
            // %windir%\Microsoft.NET\Framework in folders whose names start with v2., v3. or v4.
            // The first folder holding RegAsm.exe, in the order list() returns them, wins.
            if( canonPath.endsWith( "ScanProject.dll" ) ) {

                String regasmName = "RegAsm.exe";
                String regasm = Utils.firstFoundInPath( regasmName );
                if( regasm.length() == 0 ) {

                    File frameworkDir = new File( Utils.getEnvironmentVariable( "windir" ) ,
                            "\\Microsoft.NET\\Framework" );
                    Activator.log( "Attempting to find RegAsm in " + frameworkDir.getAbsolutePath() );
                    FilenameFilter filter = new FilenameFilter() {

                        @Override
                        public boolean accept( File dir , String name ) {

                            if( !name.startsWith( "v2." ) && !name.startsWith( "v3." )
                                    && !name.startsWith( "v4." ) ) {

                                return false;
                            }
                            return true;
                        }
                    };
                    // list() returns null when the Framework folder is missing or cannot be read,
                    // and the search then ends with regasm still empty.
                    String[] frameworks = frameworkDir.list( filter );
                    if( frameworks != null ) {

                        for( int i = 0; i < frameworks.length; i++ ) {

                            Activator.log( " Looking in : " + frameworkDir + "/" + frameworks[ i ] );
                            File regasmFile = new File( frameworkDir + "/" + frameworks[ i ] , regasmName );
                            if( regasmFile.exists() ) {

                                regasm = regasmFile.getCanonicalPath();
                                Activator.log( "Found RegAsm : " + regasm );
                                break;
                            }
                        }
                    }
                }

                if( regasm.length() > 0 ) {

                    // Runs RegAsm twice: first /unregister with the bare file name, then the same
                    // array reused to register with /codebase and the full canonical path. The
                    // first log line is written after its command runs.
                    String[] cmd = { regasm, "/unregister", installedFile.getName() };

                    Config.runLocalProcess( cmd );
                    Activator.log( "Running RegAsm: " + cmd[ 0 ] + " " + cmd[ 1 ] + " " + cmd[ 2 ] );
                    cmd[ 1 ] = "/codebase";
                    cmd[ 2 ] = canonPath;
                    Activator.log( "Running RegAsm: " + cmd[ 0 ] + " " + cmd[ 1 ] + " " + cmd[ 2 ] );

                    Config.runLocalProcess( cmd );
                }
            }

            // update the VS IDE 2005 addin
            if( canonPath.endsWith( "ElvilixAddin.Addin" ) ) {

                File addinDir = new File( Utils.getEnvironmentVariable( "USERPROFILE" ) ,
                        "My Documents\\Visual Studio 2005\\Addins" );
                if( !addinDir.exists() ) {

                    if( !addinDir.mkdirs() ) {

                        Activator.log( "Unable to create MS VS IDE Addin Dir. "
                                + "Stopping install of VS Addin" );
                    }
                }

                if( addinDir.exists() ) {

                    File addinFile = new File( addinDir.getCanonicalPath() , "ElvilixAddin.Addin" );
                    File addinDll = new File( installedFile.getParentFile() , "ElvilixAddin.dll" );

                    BufferedReader br = new BufferedReader( new FileReader( installedFile ) );
                    BufferedWriter bw = new BufferedWriter( new FileWriter( addinFile ) );

                    String line = "";
                    while( ( line = br.readLine() ) != null ) {

                        if( line.indexOf( "<Assembly>" ) > -1 ) {

                            bw.write( "   <Assembly>" + addinDll.getCanonicalPath() + "</Assembly>\n" );
                        } else {

                            bw.write( line + "\n" );
                        }
                    }

                    br.close();
                    bw.close();
                }
            }

            // update the VS IDE 2008 addin
            if( canonPath.endsWith( "ElvilixAddin2008.Addin" ) ) {

                File addinDir = new File( Utils.getEnvironmentVariable( "USERPROFILE" ) ,
                        "My Documents\\Visual Studio 2008\\Addins" );
                if( !addinDir.exists() ) {

                    if( !addinDir.mkdirs() ) {

                        Activator.log( "Unable to create MS VS IDE Addin Dir. "
                                + "Stopping install of VS Addin" );
                    }
                }

                if( addinDir.exists() ) {

                    File addinFile = new File( addinDir.getCanonicalPath() , "ElvilixAddin.Addin" );
                    File addinDll = new File( installedFile.getParentFile() + "2008" , "ElvilixAddin.dll" );

                    BufferedReader br = new BufferedReader( new FileReader( installedFile ) );
                    BufferedWriter bw = new BufferedWriter( new FileWriter( addinFile ) );

                    String line = "";
                    while( ( line = br.readLine() ) != null ) {

                        if( line.indexOf( "<Assembly>" ) > -1 ) {

                            bw.write( "   <Assembly>" + addinDll.getCanonicalPath() + "</Assembly>\n" );
                        } else {

                            bw.write( line + "\n" );
                        }
                    }

                    br.close();
                    bw.close();
                }
            }

            // update the VS IDE 2010 addin
            if( canonPath.endsWith( "ElvilixAddin2010.Addin" ) ) {

                File addinDir = new File( Utils.getEnvironmentVariable( "USERPROFILE" ) ,
                        "My Documents\\Visual Studio 2010\\Addins" );
                if( !addinDir.exists() ) {

                    if( !addinDir.mkdirs() ) {

                        Activator.log( "Unable to create MS VS IDE Addin Dir. "
                                + "Stopping install of VS Addin" );
                    }
                }

                if( addinDir.exists() ) {

                    File addinFile = new File( addinDir.getCanonicalPath() , "ElvilixAddin.Addin" );
                    File addinDll = new File( installedFile.getParentFile() + "2010" , "ElvilixAddin.dll" );

                    BufferedReader br = new BufferedReader( new FileReader( installedFile ) );
                    BufferedWriter bw = new BufferedWriter( new FileWriter( addinFile ) );

                    String line = "";
                    while( ( line = br.readLine() ) != null ) {

                        if( line.indexOf( "<Assembly>" ) > -1 ) {

                            bw.write( "   <Assembly>" + addinDll.getCanonicalPath() + "</Assembly>\n" );
                        } else {

                            bw.write( line + "\n" );
                        }
                    }

                    br.close();
                    bw.close();
                }
            }

            // Updates Elvilix MSBuild files
            if( canonPath.endsWith( PreferencesConstants.INSTALLER_OM_MSBUILD_DLL ) ||
                canonPath.endsWith( PreferencesConstants.INSTALLER_OM_MSBUILD_TARGETFILE ) ||
                canonPath.endsWith( PreferencesConstants.INSTALLER_OM_MSBUILD_PROJFILE ) ) {

                File msbuildDirectory = new File( Utils.getEnvironmentVariable( "ProgramFiles" ) , "\\MSBuild" );
                if( msbuildDirectory.exists() ) {

                    File elvilixMSBuildDir = new File( msbuildDirectory.getAbsolutePath() ,
                            PreferencesConstants.INSTALLER_OM_MSBUILD_DIR );

                    try {

                        if( elvilixMSBuildDir.exists() || elvilixMSBuildDir.mkdirs() ) {

                            File nextFile = new File( elvilixMSBuildDir.getAbsolutePath() ,
                                    installedFile.getName() );

                            dir = new File( nextFile.getParent() );
                            dir.mkdirs();
                            is = bundleElement.openStream();
                            fos = new FileOutputStream( nextFile );

                            while( ( bytesRead = is.read( buffer ) ) >= 0 ) {

                                fos.write( buffer , 0 , bytesRead );
                            }
                            is.close();
                            fos.close();
                        } else {

                            Activator
                                    .log( "OMMSBUild doesn't exist or could not be created." );
                        }
                    } catch( Exception e ) {

                        Activator
                                .log( "Cannot move files to Elvilix MSBuild directory: "
                                        + e.getLocalizedMessage() );
                    }
                } else {

                    Activator.log( msbuildDirectory.getAbsolutePath() + " does not exist" );
                }
            }
        }
        // The primary installed path is returned even when the Windows side steps failed and only
        // logged.
        return installedFile.getAbsolutePath();
    }

    /*
     * *************************** Backup Resources During Update
     * **********************************
     */

    /**
     * Determines if the source file is located in a directory where the files
     * should have a backup written
     */
    private static boolean needsBackup( File source ) {

        // Separators are normalized so the '/' patterns also match Windows paths, e.g.
        // C:\inst\client\bin\run.bat becomes C:/inst/client/bin/run.bat and matches "client/bin/".
        String path = source.getAbsolutePath();
        if( path.indexOf( "\\" ) >= 0 ) {

            path = path.replace( '\\' , '/' );
        }

        for( int i = 0; i < CLIENT_BACKUP_DIRS.length; i++ ) {

            if( path.indexOf( CLIENT_BACKUP_DIRS[ i ] ) >= 0 ) {

                return true;
            }
        }

        for( int i = 0; i < KB_BACKUP_DIRS.length; i++ ) {

            if( path.indexOf( KB_BACKUP_DIRS[ i ] ) >= 0 ) {

                return true;
            }
        }
        return false;
    }

    /**
     * Copies the current file to the backup path as best effort: an IOException is logged and
     * swallowed, so migrateFile goes on to overwrite the original even when no backup was written.
     */
    private static void backupFile( File source , File destination ) {

        if( source == null || destination == null ) {

            // null source or destination
            return;
        } else {

            InputStream in = null;
            OutputStream out = null;

            try {

                // Creates the mirrored folder tree under the backup root before opening the output
                // stream.
                new File( destination.getParent() ).mkdirs();

                in = new FileInputStream( source );
                out = new FileOutputStream( destination );

                Utils.bufStreamCopy( in , out );

                out.flush();
                out.close();
                in.close();
            } catch( IOException ioe ) {

                Activator.log( "Caught IOException while creating update backup: " + ioe.getMessage() );
                // IO error while creating backup
                try {

                    // Closes whatever was opened before the failure; a second IOException here is
                    // ignored.
                    if( out != null ) {

                        out.flush();
                        out.close();
                    }
                    if( in != null ) {

                        in.close();
                    }
                } catch( IOException e2 ) {

                    // nothing to do with this exception
                }
            }
        }
        return;
    }
}
