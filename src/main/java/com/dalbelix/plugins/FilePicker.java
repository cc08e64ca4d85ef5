/*
 * A Cordova plugin that lets the web layer open the Android pickers for files, for a save target
 * or for a directory, read a picked file as Base64, list a directory, and write bytes to a picked
 * file or into a picked directory. Picker actions start a system activity, and onActivityResult
 * later routes the answer by request code to a handler that replies with a JSON string. Read, list
 * and write actions reply at once. Writes are staged: the caller sends the payload through any
 * number of addChunk calls that append to byteStream, then writeToFile or writeToFileIn consumes
 * the whole buffer and resets it. Each execute call replaces the single stored callbackContext, so
 * a pending picker answers whichever call came last.
 */
package com.dalbelix.plugins;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilePicker extends CordovaPlugin {

   private final static String TAG = "FilePicker";
   /**
    * Request codes tell onActivityResult which picker answered; multi-file reading has its own
    * code so the handler knows to expect several URIs.
    */
   private static final int REQ_PICK_FILE_TO_READ = 1, REQ_PICK_MULTIPLE_FILES_TO_READ = 2, REQ_PICK_FILE_TO_WRITE = 3, REQ_PICK_DIRECTORY_TO_WRITE = 4;
   /**
    * Shared lookup that setMimeTypesTo uses to drop MIME types it does not know.
    */
   private static MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
   /**
    * Every asynchronous reply and every callbackError goes here; set on each execute call and
    * restored by onRestoreStateForActivityResult after the activity is recreated.
    */
   private CallbackContext callbackContext;
   /**
    * Payload staged by addChunk across separate execute calls; it is reset after each write and
    * when the save picker opens, so a write sends exactly what was added since then.
    */
   private final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

    /**
     * The ordinal is sent as errorCode, so reordering the constants changes the numbers the
     * JavaScript side receives.
     */
    private enum ERROR_CODE {
        UNKNOWN, // 0
        CANCELED_BY_USER, // 1
        NOT_ENOUGH_MEMORY_AVAILABLE // 2
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Stored before dispatch so the later activity result and any error reach the caller of
        // this action.
        this.callbackContext = callbackContext;

        switch (action) {
            case "showFilePicker":
                // Argument 0 is the array of accepted MIME types and argument 1 is the
                // multi-select flag.
                showFilePicker(callbackContext, args.getJSONArray(0), args.getBoolean(1));
                return true;
            case "showDirectoryPicker":
                showDirectoryPicker();
                return true;
            case "readFromFile":
                readFromFile(Uri.parse(args.getString(0)));
                return true;
            case "showSaveFilePicker":
                showSaveFilePicker(args.getString(0), args.getJSONArray(1));
                // Clears chunks left from earlier calls, so the payload for the chosen file must
                // be added after the save picker is shown.
                byteStream.reset();
                return true;
            case "writeToFile":
                // Writes everything staged since the last reset; with no addChunk calls in
                // between, an empty array is written.
                writeToFile(Uri.parse(args.getString(0)), byteStream.toByteArray());
                byteStream.reset();
                return true;
            case "getEntries":
                getEntries(Uri.parse(args.getString(0)));
                return true;
            case "writeToFileIn":
                // Arguments are the directory tree URI, the file name and the MIME type for the
                // new document.
                writeToFileIn(Uri.parse(args.getString(0)), args.getString(1), args.getString(2), byteStream.toByteArray());
                byteStream.reset();
                return true;
            case "addChunk":
                // getArrayBuffer decodes the binary argument sent from JavaScript into a byte
                // array.
                addChunk(args.getArrayBuffer(0));
                return true;
            default:
                return false;
        }
    }

    private void showFilePicker(CallbackContext callbackContext, JSONArray mimeTypes, Boolean isMultiSelect) {
        try {
            Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
            // EXTRA_LOCAL_ONLY asks the picker to offer only data already on the device.
            pickIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, isMultiSelect);
            setMimeTypesTo(pickIntent, mimeTypes);

            // Wraps the request in a system chooser with no title.
            pickIntent = Intent.createChooser(pickIntent, null);
            // The request code decides how onActivityResult reads the returned intent.
            cordova.startActivityForResult(this, pickIntent, isMultiSelect ? REQ_PICK_MULTIPLE_FILES_TO_READ : REQ_PICK_FILE_TO_READ);
        } catch (JSONException e) {
            callbackError(ERROR_CODE.UNKNOWN, "Failed to pick files to read: " + e);
        }
    }

    private void showSaveFilePicker(String fileName, JSONArray mimeTypes) {
        try {
            Intent pickIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
            pickIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            pickIntent.putExtra(Intent.EXTRA_TITLE, fileName);
            setMimeTypesTo(pickIntent, mimeTypes);

            cordova.startActivityForResult(this, pickIntent, REQ_PICK_FILE_TO_WRITE);
        } catch (JSONException e) {
            callbackError(ERROR_CODE.UNKNOWN, "Failed to pick a file to write: " + e);
        }

    }

    private void showDirectoryPicker() {
        Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Requests write access to the chosen tree, which writeToFileIn needs later.
        pickIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        pickIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        cordova.startActivityForResult(this, pickIntent, REQ_PICK_DIRECTORY_TO_WRITE);
    }

    private void readFromFile(Uri uri) {
        // try-with-resources closes the stream on every path, including an early return or an
        // error.
        try (InputStream is = cordova.getActivity().getContentResolver().openInputStream(uri)) {
            // hasEnoughMemory has already sent its error reply when it returns false, so the
            // method only has to stop.
            if (!hasEnoughMemory(is)) {
                return;
            }

            // The whole file is held in memory and then Base64-encoded; Base64.DEFAULT inserts
            // line breaks in the output.
            String fileContentsBase64 = Base64.encodeToString(getBytesFromInputStream(is), Base64.DEFAULT);
            callbackContext.success(fileContentsBase64);
        } catch (OutOfMemoryError e) {
            callbackError(ERROR_CODE.NOT_ENOUGH_MEMORY_AVAILABLE, "Failed to read the file: " + e);
        } catch (Throwable e) {
            callbackError(ERROR_CODE.UNKNOWN, "Failed to read the file: " + e);
        }
    }

    private void writeToFile(Uri uri, byte[] bytes) {
        try {
            // Mode "w" opens the document for writing through the provider that owns the URI.
            ParcelFileDescriptor pfd = cordova.getActivity().getContentResolver().openFileDescriptor(uri, "w");
            FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
            try {
                fileOutputStream.write(bytes);
                // The reply carries the URI that was written.
                callbackContext.success(uri.toString());
            } finally {
                fileOutputStream.close();
                pfd.close();
            }
        } catch (Exception e) {
            callbackError(ERROR_CODE.UNKNOWN, e.getMessage());
            e.printStackTrace();
        }
    }

    private void getEntries(Uri directoryUri) {
        try {
            // A null DocumentFile is reported as an error and ends the call.
            DocumentFile dir = DocumentFile.fromTreeUri(cordova.getActivity(), directoryUri);
            if (dir == null) {
                callbackError(ERROR_CODE.UNKNOWN, String.format("getEntries: Failed to create a DocumentFile instance by using %s", directoryUri));
                return;
            }

            JSONArray entries = new JSONArray();
            // Only direct children are listed; subdirectories are not descended into.
            for (DocumentFile file : dir.listFiles()) {
                JSONObject entry = new JSONObject();
                // Kind is 0 for a regular file and 1 for anything else, such as a directory.
                entry.put("kind", file.isFile() ? 0 : 1);
                entry.put("name", file.getName());
                entries.put(entry);
            }

            JSONObject result = new JSONObject();
            result.put("entries", entries);
            // For example, a folder holding one text file yields
            // {"entries":[{"kind":0,"name":"a.txt"}]}.
            callbackContext.success(result.toString());
        } catch (Exception e) {
            callbackError(ERROR_CODE.UNKNOWN, e.getMessage());
            e.printStackTrace();
        }
    }

    private void writeToFileIn(Uri directoryUri, String fileName, String mimeType, byte[] bytes) {
        try {
            DocumentFile dir = DocumentFile.fromTreeUri(cordova.getActivity(), directoryUri);
            if (dir == null) {
                callbackError(ERROR_CODE.UNKNOWN, String.format("writeToFileIn: Failed to create a DocumentFile instance which is for %s by using %s", fileName, directoryUri));
                return;
            }

            // A regular file that already has this name is deleted first so the new document
            // replaces it; when the match is a directory or deletion fails, createFile still runs.
            DocumentFile existingFile = dir.findFile(fileName);
            if (existingFile != null && existingFile.isFile() && existingFile.delete()) {
                LOG.d(TAG, String.format("%s has been removed to create a new file", fileName));
            }

            // createFile returns null when the provider refuses; that case becomes an error reply.
            DocumentFile writeFile = dir.createFile(mimeType, fileName);
            if (writeFile == null) {
                callbackError(ERROR_CODE.UNKNOWN, String.format("writeToFileIn: Failed to create a %s in %s", fileName, directoryUri));
                return;
            }

            Uri writeUri = writeFile.getUri();
            ParcelFileDescriptor pfd = cordova.getActivity().getContentResolver().openFileDescriptor(writeUri, "w");
            FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
            try {
                fileOutputStream.write(bytes);
                // The reply carries the directory URI, not the new file's URI.
                callbackContext.success(directoryUri.toString());
            } finally {
                fileOutputStream.close();
                pfd.close();
            }
        } catch (Exception e) {
            callbackError(ERROR_CODE.UNKNOWN, e.getMessage());
            e.printStackTrace();
        }
    }

    private void addChunk(byte[] bytes) {
        try {
            // Appending grows the in-memory buffer; the empty success reply lets the caller send
            // the next chunk.
            byteStream.write(bytes);
            callbackContext.success();
        } catch (Exception e) {
            callbackError(ERROR_CODE.UNKNOWN, e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // With no stored callback there is no one to answer, so the result is logged and dropped.
        if (callbackContext == null) {
            LOG.w(TAG, "onActivityResult: callbackContext is null");
            return;
        }

        // Request codes not listed here are ignored.
        switch (requestCode) {
            case REQ_PICK_FILE_TO_READ:
            case REQ_PICK_MULTIPLE_FILES_TO_READ:
                // The request code, not the intent, tells the handler whether several files were
                // requested.
                handleOnShowFilePickerResult(resultCode, intent, requestCode == REQ_PICK_MULTIPLE_FILES_TO_READ);
                break;
            case REQ_PICK_FILE_TO_WRITE:
                handleOnShowSaveFilePickerResult(resultCode, intent);
                break;
            case REQ_PICK_DIRECTORY_TO_WRITE:
                handleOnShowDirectoryPickerResult(resultCode, intent);
                break;
        }
    }

    private void handleOnShowFilePickerResult(int resultCode, Intent data, Boolean isMultiSelect) {
        try {
            // Activity.RESULT_OK: -1, Activity.RESULT_CANCELED: 0
            if (resultCode == Activity.RESULT_OK) {

                JSONArray files = new JSONArray();

                // The multi-select action
                ClipData clipData = data.getClipData();
                // A multi-select pick returns its URIs in ClipData, one item per file, so picking
                // three files gives three entries; a single pick arrives through getData.
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        files.put(convertToFileDataFrom(clipData.getItemAt(i).getUri()));
                    }
                } else {
                    // A null intent on RESULT_OK throws here and is answered with code 0 by the
                    // Throwable catch.
                    files.put(convertToFileDataFrom(data.getData()));
                }

                JSONObject result = new JSONObject();
                result.put("files", files);
                // The reply has the form {"files":[{"name":...,"uri":...}]}.
                callbackContext.success(result.toString());

            } else if (resultCode == Activity.RESULT_CANCELED) {
                callbackError(ERROR_CODE.CANCELED_BY_USER, "RESULT_CANCELED");
            } else {
                callbackError(ERROR_CODE.UNKNOWN, "Unknown resultCode: " + resultCode);
            }
        } catch (OutOfMemoryError e) {
            callbackError(ERROR_CODE.NOT_ENOUGH_MEMORY_AVAILABLE, "Failed to pick files to read: " + e);
        } catch (Throwable e) {
            callbackError(ERROR_CODE.UNKNOWN, "Failed to pick files to read: " + e);
        }
    }

    private void handleOnShowSaveFilePickerResult(int resultCode, Intent data) {
        try {
            // Activity.RESULT_OK: -1, Activity.RESULT_CANCELED: 0
            if (resultCode == Activity.RESULT_OK) {
                Uri fileUri = data.getData();
                // Asks the owning provider for a display name, falling back to "file".
                String displayName = getDisplayName(cordova.getActivity().getContentResolver(), fileUri);

                JSONObject result = new JSONObject();
                result.put("uri", fileUri.toString());
                result.put("name", displayName);

                callbackContext.success(result.toString());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callbackError(ERROR_CODE.CANCELED_BY_USER, "RESULT_CANCELED");
            } else {
                callbackError(ERROR_CODE.UNKNOWN, "Unknown resultCode: " + resultCode);
            }
        } catch (Throwable e) {
            callbackError(ERROR_CODE.UNKNOWN, "Failed to pick a file to save: " + e);
        }
    }

    private void handleOnShowDirectoryPickerResult(int resultCode, Intent data) {
        try {
            // Activity.RESULT_OK: -1, Activity.RESULT_CANCELED: 0
            if (resultCode == Activity.RESULT_OK) {
                Uri directoryUri = data.getData();
                // The DocumentFile is built only to read the tree's display name.
                DocumentFile dir = DocumentFile.fromTreeUri(cordova.getActivity(), directoryUri);
                if (dir == null) {
                    callbackError(ERROR_CODE.UNKNOWN, String.format("handleOnShowDirectoryPickerResult: Failed to create a DocumentFile instance by using %s", directoryUri));
                    return;
                }

                JSONObject result = new JSONObject();
                result.put("uri", directoryUri.toString());
                result.put("name", dir.getName());

                callbackContext.success(result.toString());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callbackError(ERROR_CODE.CANCELED_BY_USER, "RESULT_CANCELED");
            } else {
                callbackError(ERROR_CODE.UNKNOWN, "Unknown resultCode: " + resultCode);
            }
        } catch (OutOfMemoryError e) {
            callbackError(ERROR_CODE.NOT_ENOUGH_MEMORY_AVAILABLE, "Failed to pick a directory to read: " + e);
        } catch (Throwable e) {
            callbackError(ERROR_CODE.UNKNOWN, "Failed to pick a directory to read: " + e);
        }
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        // Cordova calls this when the activity was recreated while a picker was open, so the
        // pending result still has a callback to reach.
        this.callbackContext = callbackContext;
    }

    private void setMimeTypesTo(Intent intent, JSONArray mimeTypes) throws JSONException {

        List<String> normalizedMimeTypes = new ArrayList<>();

        for (int i = 0, count = mimeTypes.length(); i < count; i++) {
            String mimeType = mimeTypes.getString(i);
            // normalizeMimeType lowercases the type and strips parameters, so "Text/Plain;
            // charset=utf-8" becomes "text/plain".
            String normMimeType = Intent.normalizeMimeType(mimeType);
            boolean hasMimeType = mimeTypeMap.hasMimeType(normMimeType);

            LOG.d(TAG, "setMimeTypesTo: [" + i + "] " + mimeType + ", " + normMimeType + ", " + hasMimeType);

            if (hasMimeType) {
                normalizedMimeTypes.add(normMimeType);
            }
        }

        String[] types = normalizedMimeTypes.toArray(new String[0]);

        if (types.length == 1) {
            intent.setType(types[0]);
        } else if (types.length > 1) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        } else {
            intent.setType("*/*");
        }
    }

    /**
     * Builds the {"name","uri"} entry that the file picker reply lists for each picked file.
     */
    private JSONObject convertToFileDataFrom(Uri fileUri) throws Throwable {
        String displayName = getDisplayName(cordova.getActivity().getContentResolver(), fileUri);

        JSONObject fileObj = new JSONObject();
        fileObj.put("name", displayName);
        fileObj.put("uri", fileUri.toString());

        return fileObj;
    }

    /**
     * Queries the DISPLAY_NAME column and returns the first row's value, or "file" when the query
     * gives no cursor or no rows; the finally block closes the cursor even on the early return.
     */
    private static String getDisplayName(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        String defaultDisplayName = "file";

        try {
            String[] projection = { OpenableColumns.DISPLAY_NAME };
            cursor = resolver.query(uri, projection, null, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                return  cursor.getString(0);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return defaultDisplayName;
    }

    /**
     * Compares free heap headroom with the stream size, all in whole megabytes. For example, a
     * memory class of 256, total PSS of 184320 KB (180 MB) and 30 MB available gives 256 - 180 =
     * 76 > 30, so it returns true.
     */
    private boolean hasEnoughMemory(InputStream is) throws IOException {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) cordova.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] memInfoArr = am.getProcessMemoryInfo(new int[]{pid});

        int maxMemory = am.getMemoryClass();
        // getTotalPss reports kilobytes, so dividing by 1024 gives megabytes.
        int totalPss = memInfoArr[0].getTotalPss() / 1024;
        // available() counts bytes readable without blocking, and integer division rounds down, so
        // anything under 1 MB counts as 0.
        long requiredMemory = is.available() / 1024 / 1024; // in MB

        if (maxMemory - totalPss > requiredMemory) {
            return true;
        }

        // Sends the error reply itself; callers only need to stop on false.
        callbackError(ERROR_CODE.NOT_ENOUGH_MEMORY_AVAILABLE, String.format("Failed to read file caused by 'There is not enough memory available (maxMemory/process: %sMB, totalPss: %sMB, requiredMemory: %sMB)'", maxMemory, totalPss, requiredMemory));
        return false;
    }

    /**
     * Reads in blocks of 0xffff (65535) bytes until read returns -1, then returns everything as
     * one array.
     */
    public static byte[] getBytesFromInputStream(InputStream inputStream) throws IOException, OutOfMemoryError {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 0xffff;
        byte[] buffer = new byte[bufferSize];

        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, bytesRead);
        }

        return byteBuffer.toByteArray();
    }

    /**
     * Sends {"errorCode": ordinal, "error": reason}; if building that object throws, a
     * hand-formatted string with code 0 is sent instead.
     */
    private void callbackError(ERROR_CODE errorCode, String errorReason) {
        try {
            JSONObject error = new JSONObject();
            error.put("errorCode", errorCode.ordinal());
            error.put("error", errorReason);

            callbackContext.error(error.toString());
        } catch (Throwable e) {
            callbackContext.error(String.format("{ \"errorCode\": 0, \"error\": \"%s\"}", e));
        }
    }
}
