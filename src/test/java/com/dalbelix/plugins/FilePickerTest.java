package com.dalbelix.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.dalbelix.plugins.device.FolderDocumentsProvider;
import com.dalbelix.plugins.device.ShadowDocumentsProvider;
import com.dalbelix.plugins.device.ShadowProcessMemoryActivityManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDocumentsProvider.class, ShadowProcessMemoryActivityManager.class})
public class FilePickerTest {

    private static final String AUTHORITY = "com.dalbelix.plugins.documents";

    private CordovaHost host;
    private FolderDocumentsProvider storage;

    @Before
    public void startHostAndStorage() {
        // The device's storage: a documents provider, registered as Android would register it.
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        storage = Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info).get();
        host = new CordovaHost();
    }

    @Test
    public void picksFilesToReadOrAnswersTheCancel() throws Exception {
        Uri a = document("a.txt", "A"), b = document("b.txt", "B");
        assertEquals("", host.call("FilePicker", "showFilePicker", "[[\"text/plain\"], true]"));
        IntentForResult picker = pickerStarted(2, Intent.ACTION_CHOOSER);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        ClipData picked = ClipData.newRawUri(null, a);
        picked.addItem(new ClipData.Item(b));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(host.activity).receiveResult(picker.intent, Activity.RESULT_OK, result);

        JSONArray files = new JSONObject(success(host.answer())).getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals("a.txt", files.getJSONObject(0).getString("name"));
        assertEquals(a.toString(), files.getJSONObject(0).getString("uri"));
        assertEquals("b.txt", files.getJSONObject(1).getString("name"));
        assertEquals(b.toString(), files.getJSONObject(1).getString("uri"));

        host.call("FilePicker", "showFilePicker", "[[], false]");
        shadowOf(host.activity).receiveResult(pickerStarted(1, Intent.ACTION_CHOOSER).intent, Activity.RESULT_CANCELED, null);
        assertEquals("F09 s{\"errorCode\":1,\"error\":\"RESULT_CANCELED\"}", host.answer());
    }

    @Test
    public void readsAPickedFileUnlessMemoryIsShortOrItIsUnreadable() throws Exception {
        Uri file = document("photo.bin", "\u0000bytes\u00ff");
        String base64 = success(host.call("FilePicker", "readFromFile", args(file)));
        assertArrayEquals(Files.readAllBytes(storage.file("documents/photo.bin").toPath()), Base64.getMimeDecoder().decode(base64));
        assertFalse(isOpen(storage.file("documents/photo.bin")));

        // Memory class 1 MB, nothing in use: a file of 1 MB is not less than what is left.
        shadowOf(host.activity.getSystemService(ActivityManager.class)).setMemoryClass(1);
        Uri large = document("large.bin", "x".repeat(1024 * 1024));
        assertEquals(2, error(host.call("FilePicker", "readFromFile", args(large))).getInt("errorCode"));
        assertFalse(isOpen(storage.file("documents/large.bin")));

        Uri missing = DocumentsContract.buildDocumentUri(AUTHORITY, "documents/missing.bin");
        assertEquals(0, error(host.call("FilePicker", "readFromFile", args(missing))).getInt("errorCode"));
    }

    @Test
    public void savesChunksInOrderToANewFile() throws Exception {
        host.call("FilePicker", "showSaveFilePicker", "[\"notes.txt\", [\"text/plain\"]]");
        IntentForResult picker = pickerStarted(3, Intent.ACTION_CREATE_DOCUMENT);
        // The system picker creates the document the user named.
        String id = storage.createDocument(FolderDocumentsProvider.ROOT, picker.intent.getType(), picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri created = DocumentsContract.buildDocumentUri(AUTHORITY, id);
        shadowOf(host.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(created));
        JSONObject answer = new JSONObject(success(host.answer()));
        assertEquals(created.toString(), answer.getString("uri"));
        assertEquals("notes.txt", answer.getString("name"));

        assertEquals("S01 sOK", host.call("FilePicker", "addChunk", chunk("Hello, ")));
        host.call("FilePicker", "addChunk", chunk("world"));
        assertEquals(created.toString(), success(host.call("FilePicker", "writeToFile", args(created))));
        assertEquals("Hello, world", Files.readString(storage.file(id).toPath()));

        Uri unwritable = DocumentsContract.buildDocumentUri(AUTHORITY, "documents/missing/notes.txt");
        assertEquals(0, error(host.call("FilePicker", "writeToFile", args(unwritable))).getInt("errorCode"));
    }

    @Test
    public void picksAFolderListsItAndReplacesAFileInIt() throws Exception {
        document("report.txt", "old report");
        storage.file("documents/pictures").mkdir();
        host.call("FilePicker", "showDirectoryPicker", "[]");
        IntentForResult picker = pickerStarted(4, Intent.ACTION_OPEN_DOCUMENT_TREE);
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, FolderDocumentsProvider.ROOT);
        shadowOf(host.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        JSONObject answer = new JSONObject(success(host.answer()));
        assertEquals(tree.toString(), answer.getString("uri"));
        assertEquals("documents", answer.getString("name"));

        JSONArray entries = new JSONObject(success(host.call("FilePicker", "getEntries", args(tree)))).getJSONArray("entries");
        assertEquals(2, entries.length());
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            assertEquals(entry.getString("name").equals("report.txt") ? 0 : 1, entry.getInt("kind"));
        }

        host.call("FilePicker", "addChunk", chunk("new report"));
        String written = host.call("FilePicker", "writeToFileIn", "[\"" + tree + "\", \"report.txt\", \"text/plain\"]");
        assertEquals(tree.toString(), success(written));
        assertEquals("new report", Files.readString(storage.file("documents/report.txt").toPath()));
        assertEquals(2, storage.file("documents").list().length);

        host.call("FilePicker", "showDirectoryPicker", "[]");
        shadowOf(host.activity).receiveResult(pickerStarted(4, Intent.ACTION_OPEN_DOCUMENT_TREE).intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, error(host.answer()).getInt("errorCode"));
    }

    private Uri document(String name, String contents) throws Exception {
        String id = FolderDocumentsProvider.ROOT + "/" + name;
        Files.write(storage.file(id).toPath(), contents.getBytes(StandardCharsets.ISO_8859_1));
        return DocumentsContract.buildDocumentUri(AUTHORITY, id);
    }

    /** Whether this process still holds a descriptor on the file, as Linux lists them. */
    private static boolean isOpen(File file) throws IOException {
        File target = file.getCanonicalFile();
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            if (descriptor.getCanonicalFile().equals(target)) {
                return true;
            }
        }
        return false;
    }

    private IntentForResult pickerStarted(int requestCode, String action) {
        IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(requestCode, picker.requestCode);
        assertEquals(action, picker.intent.getAction());
        return picker;
    }

    private static String args(Uri uri) {
        return "[\"" + uri + "\"]";
    }

    /** addChunk's argument as cordova.js sends an ArrayBuffer: its bytes in Base64. */
    private static String chunk(String text) {
        return "[\"" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "\"]";
    }

    private static String success(String answer) {
        assertTrue(answer, answer.startsWith("S01 s"));
        return answer.substring(5);
    }

    private static JSONObject error(String answer) throws Exception {
        assertTrue(answer, answer.startsWith("F09 s"));
        return new JSONObject(answer.substring(5));
    }
}
