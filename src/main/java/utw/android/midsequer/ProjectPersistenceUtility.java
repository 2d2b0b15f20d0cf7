/*
 * Reads and writes project files and writes out SMF1 exports. Projects are XML that
 * ProjectXmlSerializer writes from a ProjectSnapshot, which pairs the song with its edit state.
 * The private backup file keeps that state, while saves into <external storage>/<package>/projects
 * mark the project unedited under the file's name. Exports go as bytes to a sibling exports
 * folder. Write failures are rethrown as a plain Exception with a fixed message, and a media scan
 * broadcast follows each external write whose stream closed without error. Loading lists the .mdsq
 * files in the projects folder and parses one back into a Song named after the file.
 */
package utw.android.midsequer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Xml;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import utw.android.sequencer.ProjectEditState;
import utw.android.sequencer.ProjectSnapshot;
import utw.android.sequencer.model.Song;
import utw.android.sequencer.model.io.ProjectXmlSerializer;
import utw.midi.SMF1;

/**
 * Utility class that deals with reading and writing project files.
 *
 */
public final class ProjectPersistenceUtility {

    /**
     * Both folders sit under <external storage>/<package name>, while BACKUPED_FILE_NAME lives in
     * the app's internal files.
     */
    private static final String PROJECT_FOLDER = "projects";
    private static final String EXPORTS_FOLDER = "exports";
    private static final String BACKUPED_FILE_NAME = "bk.mdsq";

    private ProjectPersistenceUtility() {
    }

    /**
     * Returns the projects folder, creating it when needed, or null when the external storage root
     * does not exist. The mkdirs result is not checked, so callers test exists and canWrite
     * themselves.
     */
    static File getExternalProjectsDirectory(Context context) {
        File mediaStorage = Environment.getExternalStorageDirectory();
        if (mediaStorage.exists()) {
            File projectFolder = new File(mediaStorage.getAbsolutePath() + File.separator + context.getPackageName() +
                    File.separator + PROJECT_FOLDER);
            if (!projectFolder.exists()) {
                projectFolder.mkdirs();
            }
            return projectFolder;
        } else {
            return null;
        }
    }

    /**
     * Same layout and null rule as the projects folder, for the exports folder.
     */
    private static File getExternalExportsDirectory(Context context) {
        File mediaStorage = Environment.getExternalStorageDirectory();
        if (mediaStorage.exists()) {
            File exportsFolder = new File(mediaStorage.getAbsolutePath() + File.separator + context.getPackageName() +
                    File.separator + EXPORTS_FOLDER);
            if (!exportsFolder.exists()) {
                exportsFolder.mkdirs();
            }
            return exportsFolder;
        } else {
            return null;
        }
    }

    /**
     * backup a project
     * @throws Exception when writing the backup file fails
     */
    public static void backupProject(Context context, ProjectSnapshot snapshot) throws Exception {
        BufferedWriter bw = null;
        try {
            // openFileOutput with MODE_PRIVATE replaces any earlier backup in the app's internal
            // files.
            bw = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(BACKUPED_FILE_NAME, Context.MODE_PRIVATE)));
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(bw);
            serializer.startDocument("UTF-8", true);
            // The snapshot also carries the edit state, which restoreSong uses to bring back the
            // file name and edit flag.
            ProjectXmlSerializer.writeProjectTo(snapshot, serializer);
            serializer.endDocument();
            serializer.flush();
        }
        catch (Exception e) {
            // The cause is dropped, and callers see only the fixed message.
            throw new Exception("Error occured while writing the file.");
        }
        finally {
            if (bw != null) {
                try {
                    // Closing writes out the buffered rest, so a failure here fails the backup.
                    bw.close();
                } catch (IOException e) {
                    throw new Exception("Error occured while writing the file.");
                }
            }
        }
    }

    /**
     * try to restore song from backup file
     */
    public static Song restoreSong(Context context) throws Exception {
        Song song = null;
        BufferedReader br = null;
        try {
            // With no catch here, openFileInput's FileNotFoundException reaches the caller when no
            // backup exists.
            br = new BufferedReader(new InputStreamReader(context.openFileInput(BACKUPED_FILE_NAME)));
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(br);
            ProjectSnapshot snapshot = ProjectXmlSerializer.readFrom(parser);
            ProjectEditState state = snapshot.getEditState();
            song = snapshot.getSong();
            // Copying the file name and edit flag from the stored state lets the restored song
            // keep its save target and its unsaved marker.
            song.setFileName(state.getFileName());
            song.setEditFlag(state.getEdited());
        } finally {
            if (br != null) {
                br.close();
            }
        }
        return song;
    }

    public static void saveSongToExternalStorage(Context context, Song song, String fileName) throws Exception {
        File extDir = getExternalProjectsDirectory(context);
        if (extDir == null || !extDir.exists() || !extDir.canWrite()) {
            throw new Exception("Can't access storage.");
        }

        // fileName is joined to the folder as given, so "a.mdsq" becomes <projects folder>/a.mdsq,
        // and the false argument replaces an existing file.
        String writeFileName = extDir.getAbsolutePath() + File.separator + fileName;
        BufferedWriter bw = null;
        boolean performMediaScanSuccess = false;

        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(writeFileName, false)));
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(bw);
            serializer.startDocument("UTF-8", true);
            // The stored state marks the project unedited under fileName, unlike a backup, which
            // keeps the current state.
            ProjectEditState editState = new ProjectEditState();
            editState.setEdited(false);
            editState.setFileName(fileName);
            ProjectSnapshot snapshot = new ProjectSnapshot(editState, song);
            ProjectXmlSerializer.writeProjectTo(snapshot, serializer);
            serializer.endDocument();
            serializer.flush();
        }
        catch (Exception ex) {
            throw new Exception("Error occurred while writing the file.");
        }
        finally {
            if (bw != null) {
                try {
                    bw.close();
                    // The media scan runs only when the stream closed without error; closing
                    // writes out the buffered rest, so a failure here fails the save.
                    performMediaScanSuccess = true;
                } catch (IOException e) {
                    throw new Exception("Error occurred while writing the file.");
                }
            }
        }
        if (performMediaScanSuccess) {
            // let the media scanner pick up the written file
            Uri uri = Uri.fromFile(new File(writeFileName));
            // ACTION_MEDIA_SCANNER_SCAN_FILE asks the media scanner to index the new file so it
            // appears in the media store.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        }
    }

    static void saveSMF1toExternalStorage(Context context, SMF1 smf, String fileName) throws Exception {
        File extDir = getExternalExportsDirectory(context);

        if (extDir == null || !extDir.exists() || !extDir.canWrite()) {
            throw new Exception("Can't access storage.");
        }

        String writeFileName = extDir.getAbsolutePath() + File.separator + fileName;
        BufferedOutputStream os = null;
        boolean performMediaScanSuccess = false;
        try {
            os = new BufferedOutputStream(new FileOutputStream(writeFileName, false));
            // smf writes its bytes into the buffered stream, and flush pushes them to the file
            // before close.
            smf.writeTo(os);
            os.flush();
        }
        catch (Exception e) {
            // Unlike project saves, this message is read from a string resource.
            throw new Exception(context.getString(R.string.message_writing_error));
        }
        finally {
            if (os != null) {
                try {
                    os.close();
                    performMediaScanSuccess = true;
                } catch (IOException e) {
                }
            }
        }

        if (performMediaScanSuccess) {
            // let the media scanner pick up the written file
            Uri uri = Uri.fromFile(new File(writeFileName));
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        }
    }

    public static File[] getExternalProjectDirectoryFiles(Context context) {
        File extDir = getExternalProjectsDirectory(context);
        // Accepts only regular files whose names end in .mdsq, so folders and other files are
        // skipped.
        FileFilter fileFilter = new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                String fileName = pathname.getName();
                return (pathname.isFile() && fileName.endsWith(".mdsq"));
            }
        };

        // The result is null when the storage root is missing, and listFiles can also return null
        // on an I/O error, so callers must handle null.
        File[] matchFile = (extDir != null) ? extDir.listFiles(fileFilter) : null;
        return matchFile;
    }

    public static Song loadSong(Context context, File file) throws Exception {
        Song song = null;
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(file.getPath()));
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(br);
            // Only the song is taken from the snapshot: its stored edit state is ignored, and the
            // file name comes from the file itself, without the folder path.
            ProjectSnapshot snapshot = ProjectXmlSerializer.readFrom(parser);
            song = snapshot.getSong();
            // A file without a song gives null, which the callers check.
            if (song != null) song.setFileName(file.getName());
        } finally {
            // Closing in finally frees the reader even when parsing throws, and the parse error
            // still reaches the caller.
            if (br != null) {
                br.close();
            }
        }
        return song;
    }
}
