/*
 * Exercises the GodotUtils plugin on a started host: the text-edit overlay, zip and unzip, the
 * account, folder and file pickers, and the storage paths. Each picker runs as on a device: the
 * plugin starts an activity for a result, pick feeds a result back through the host, and the
 * host's onActivityResult passes it to every plugin. Replies arrive as signals recorded by listen,
 * or through getChooseFileResult. Files live under a TemporaryFolder.
 */
package com.privania.godotutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.privania.HostTest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.StorageVolumeBuilder;

public class GodotUtilsTest extends HostTest {
    /**
     * JUnit creates a fresh root folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private GodotUtils utils;

    @Before
    public void connect() {
        utils = singleton("GodotUtils");
    }

    private File write(File file, String text) throws IOException {
        // Creates any missing parent folders, so nested paths such as a/b/deep.txt can be written
        // in one call.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    private Set<String> entryNames(File archive) throws IOException {
        try (ZipFile zip = new ZipFile(archive)) {
            // A TreeSet drops duplicates, and Set.equals compares only membership, so entry order
            // in the archive doesn't matter.
            Set<String> names = new TreeSet<>();
            zip.stream().forEach(entry -> names.add(entry.getName()));
            return names;
        }
    }

    /** Hands the picker's result back through the host activity, as Android does. */
    private void pick(int requestCode, int resultCode, Intent data) {
        // Takes the next intent started for a result. Checking its request code ties the reply to
        // the picker this test expects to be opened.
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // Delivers the result to the host's onActivityResult with the started intent's request
        // code, and GodotActivity forwards it to each plugin.
        shadowOf(host).receiveResult(started.intent, resultCode, data);
    }

    @Test
    public void textEditShowsFilledAndOkEmitsTheEditedText() {
        List<List<Object>> heard = listen("GodotUtils", "on_textedit_received");
        EditText editText = host.findViewById(R.id.editText);
        Button ok = host.findViewById(R.id.buttonOK);
        View editor = (View) editText.getParent();
        // The editor, the EditText's parent view, starts hidden.
        assertEquals(View.GONE, editor.getVisibility());

        utils.showTextEdit("hello", "Save");
        assertEquals(View.VISIBLE, editor.getVisibility());
        assertEquals("hello", editText.getText().toString());
        assertEquals("Save", ok.getText().toString());

        editText.setText("hello world");
        // Clicking OK is expected to hide the editor and emit on_textedit_received once with the
        // text as edited, not the text it was shown with.
        ok.performClick();
        assertEquals(View.GONE, editor.getVisibility());
        assertEquals(List.of(List.of("hello world")), heard);
    }

    @Test
    public void zipPutsTheFilesUnderTheirNames() throws IOException {
        File one = write(new File(temp.getRoot(), "a/one.txt"), "1");
        File two = write(new File(temp.getRoot(), "b/two.txt"), "2");
        File archive = new File(temp.getRoot(), "out.zip");
        // The two files sit in different folders, but the expected entry names are the bare file
        // names.
        utils.zip(new String[] {one.getPath(), two.getPath()}, archive.getPath());
        assertEquals(Set.of("one.txt", "two.txt"), entryNames(archive));
    }

    private File archive(String... namesAndTexts) throws IOException {
        File archive = temp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            // Arguments are name, content pairs: element i is an entry name and i + 1 its text, so
            // the count must be even.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return archive;
    }

    @Test
    public void unzipExtractsFoldersAndFiles() throws IOException {
        File target = new File(temp.getRoot(), "target");
        utils.unzip(archive("a.txt", "A", "sub/", "", "sub/b.txt", "B", "deep/c.txt", "C").getPath(), target.getPath() + "/");
        assertEquals("A", Files.readString(new File(target, "a.txt").toPath()));
        assertEquals("B", Files.readString(new File(target, "sub/b.txt").toPath()));
        // No "deep/" entry comes first; its folder is made for the file.
        assertEquals("C", Files.readString(new File(target, "deep/c.txt").toPath()));
    }

    @Test
    public void unzipStopsAtAnEntryOutsideTheTarget() throws IOException {
        File target = new File(temp.getRoot(), "target");
        // The second entry resolves one level above target. Extraction is expected to stop there,
        // so a.txt, written before it, exists and c.txt, after it, does not.
        utils.unzip(archive("a.txt", "A", "../evil.txt", "E", "c.txt", "C").getPath(), target.getPath() + "/");
        assertTrue(new File(target, "a.txt").exists());
        assertFalse(new File(temp.getRoot(), "evil.txt").exists());
        assertFalse(new File(target, "c.txt").exists());
    }

    @Test
    public void omtZipTakesAFileOrAFolderTreeWithRelativeNames() throws IOException {
        File file = write(new File(temp.getRoot(), "single.txt"), "s");
        File fileArchive = new File(temp.getRoot(), "file.zip");
        // A single file becomes one entry named after the file alone.
        GodotUtils.omtZip(file.getPath(), fileArchive.getPath());
        assertEquals(Set.of("single.txt"), entryNames(fileArchive));

        File source = new File(temp.getRoot(), "src");
        write(new File(source, "top.txt"), "t");
        write(new File(source, "a/middle.txt"), "m");
        write(new File(source, "a/b/deep.txt"), "d");
        File treeArchive = new File(temp.getRoot(), "tree.zip");
        // For a folder path ending in "/", names are relative to that folder, and each subfolder
        // gets its own entry ending in "/", such as a/ and a/b/. The src folder itself gets no
        // entry.
        GodotUtils.omtZip(source.getPath() + "/", treeArchive.getPath());
        assertEquals(Set.of("top.txt", "a/", "a/middle.txt", "a/b/", "a/b/deep.txt"), entryNames(treeArchive));
    }

    @Test
    public void chooseEmailEmitsThePickedAccount() {
        List<List<Object>> heard = listen("GodotUtils", "on_email_received");
        utils.chooseEmail();
        // The reply carries the account under AccountManager.KEY_ACCOUNT_NAME, and the test
        // expects that name emitted unchanged in on_email_received.
        pick(800, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
        assertEquals(List.of(List.of("player@example.com")), heard);
    }

    @Test
    public void cancelledPickerEmitsNothing() {
        List<List<Object>> heard = listen("GodotUtils", "on_email_received");
        utils.chooseEmail();
        // A cancelled reply with null data must emit nothing, though pick still checks that
        // request code 800 was used.
        pick(800, Activity.RESULT_CANCELED, null);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void chooseFolderEmitsThePathOfThePickedTree() {
        // Registers a mounted primary storage volume rooted at the external storage directory
        // before the picker runs.
        shadowOf(host.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(), "Internal storage",
                        UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        List<List<Object>> heard = listen("GodotUtils", "on_folder_choose");
        // Each tree id has the form "volume:relative path". A primary id is expected to map under
        // the external storage directory, and any other volume to /storage/<volume>, so
        // 1A2B-3C4D:Music gives /storage/1A2B-3C4D/Music.
        for (String treeId : new String[] {"primary:Download/game", "1A2B-3C4D:Music"}) {
            // The test expects true from each call. Both picks pass the same argument, so the
            // emitted paths follow only the returned tree URIs.
            assertTrue(utils.chooseFolder("Download/game"));
            pick(900, Activity.RESULT_OK, new Intent().setData(
                    DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", treeId)));
        }
        assertEquals(List.of(List.of(Environment.getExternalStorageDirectory() + "/Download/game"),
                List.of("/storage/1A2B-3C4D/Music")), heard);
    }

    @Test
    public void chooseFileCopiesThePickAndAnswersItsPathOrBase64() throws IOException {
        List<List<Object>> heard = listen("GodotUtils", "on_file_choose");
        Uri picked = Uri.parse("content://documents/save.dat");
        byte[] content = "saved game".getBytes(StandardCharsets.UTF_8);
        // Robolectric's content resolver serves these bytes for the URI, so the plugin reads them
        // as the picked document.
        shadowOf(host.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(content));
        utils.chooseFile("*/*");
        pick(1024, Activity.RESULT_OK, new Intent().setData(picked));

        // The emitted path and the stored path result are the same string: a copy of the picked
        // bytes under the media storage's /.temp folder.
        String path = utils.getChooseFileResult("path");
        assertEquals(List.of(List.of(path)), heard);
        assertTrue(path.startsWith(utils.getMediaStorage("/.temp")));
        assertArrayEquals(content, Files.readAllBytes(new File(path).toPath()));
        // Base64.DEFAULT wraps lines and ends with a newline, so the base64 result must match that
        // encoding exactly, not only its characters.
        assertEquals(Base64.encodeToString(content, Base64.DEFAULT), utils.getChooseFileResult("base64"));
        assertEquals("", utils.getChooseFileResult("name"));
    }

    @Test
    public void chooseFileWhoseReadFailsEmitsErrorAlone() {
        List<List<Object>> heard = listen("GodotUtils", "on_file_choose");
        Uri picked = Uri.parse("content://documents/broken.dat");
        // Every read throws, so copying the picked document fails.
        shadowOf(host.getContentResolver()).registerInputStream(picked, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("unreadable");
            }
        });
        utils.chooseFile("*/*");
        pick(1024, Activity.RESULT_OK, new Intent().setData(picked));
        // On a failed read, the only emission is the {ERROR} marker, and the path result holds the
        // same marker.
        assertEquals(List.of(List.of("{ERROR}")), heard);
        assertEquals("{ERROR}", utils.getChooseFileResult("path"));
    }

    @Test
    public void storagePathsAndPackageName() {
        String storage = Environment.getExternalStorageDirectory().toString();
        assertEquals(storage, utils.getStorage());
        // The suffix is appended to <storage>/Android/media/<package>, so /saves gives
        // …/Android/media/com.privania.godotutils/saves, and the folder is expected to exist after
        // the call.
        File media = new File(utils.getMediaStorage("/saves"));
        assertEquals(new File(storage + "/Android/media/com.privania.godotutils/saves"), media);
        assertTrue(media.isDirectory());
        assertEquals("com.privania.godotutils", utils.getPackageName());
    }

    @Test
    public void listDirNamesTheFolderContents() throws IOException {
        write(new File(temp.getRoot(), "dir/one.txt"), "1");
        new File(temp.getRoot(), "dir/sub").mkdirs();
        // The result holds bare names of files and folders alike in no fixed order, so the names
        // are sorted before comparing.
        String[] names = utils.listDir(new File(temp.getRoot(), "dir").getPath());
        Arrays.sort(names);
        assertArrayEquals(new String[] {"one.txt", "sub"}, names);
    }
}
