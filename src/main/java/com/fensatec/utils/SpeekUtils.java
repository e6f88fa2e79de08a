/*
 * Copies bundled speech model files and a license file from the app's assets into a directory
 * named after the package, then calls the speech setup hook. initialEnv is the entry point: it
 * stores the context and picks the target directory in static fields, and the copy helper reads
 * both. initialEnv must therefore run before anything that copies. Existing files are kept, so
 * repeated calls copy only what is missing.
 */
package com.fensatec.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SpeekUtils {
    private static final String ENGLISH_SPEECH_FEMALE_MODEL_NAME = "bd_etts_speech_female_en.dat";

    private static final String ENGLISH_SPEECH_MALE_MODEL_NAME = "bd_etts_speech_male_en.dat";

    private static final String ENGLISH_TEXT_MODEL_NAME = "bd_etts_text_en.dat";
    /**
     * initialEnv replaces this with the package name before it is used in any path.
     */
    private static String SAMPLE_DIR_NAME = "com.fensatec.jzmnk";
    private static final String SPEECH_FEMALE_MODEL_NAME = "bd_etts_speech_female.dat";

    private static final String SPEECH_MALE_MODEL_NAME = "bd_etts_speech_male.dat";

    private static final String TEXT_MODEL_NAME = "bd_etts_text.dat";
    /**
     * Chosen on the first initialEnv call and reused afterwards, even if the storage state changes
     * later.
     */
    private static String mSampleDirPath;
    private static final String LICENSE_FILE_NAME = "temp_license";
    /**
     * Kept statically because copyFromAssetsToSdcard opens assets through it.
     */
    private static Context context;


    /**
     * For package com.example with storage mounted, the files land in <external files
     * dir>/com.example, for example <external files dir>/com.example/bd_etts_text.dat.
     */
    public static void  initialEnv(Context ctx) {
        context = ctx;
        SAMPLE_DIR_NAME = ctx.getPackageName();
        String state;
        if (mSampleDirPath == null) {
            state = Environment.getExternalStorageState();
            // External storage is used when it is mounted and can be written. Otherwise the
            // internal files directory is used.
            if (state.equals(Environment.MEDIA_MOUNTED))
                mSampleDirPath = context.getExternalFilesDir("").getAbsolutePath() + "/" + SAMPLE_DIR_NAME;
            else
                mSampleDirPath = context.getFilesDir().getAbsolutePath() + "/" + SAMPLE_DIR_NAME;
        }
        // The directory must exist first, because FileOutputStream does not create missing parent
        // directories.
        makeDir(mSampleDirPath);
        // isCover is false, so each file is written only when it is absent and a later call leaves
        // earlier copies untouched.
        copyFromAssetsToSdcard(false, "bdspeek/bd_etts_speech_female.dat", mSampleDirPath + "/" + SPEECH_FEMALE_MODEL_NAME);
        copyFromAssetsToSdcard(false, "bdspeek/bd_etts_speech_male.dat", mSampleDirPath + "/" + SPEECH_MALE_MODEL_NAME);
        copyFromAssetsToSdcard(false, "bdspeek/bd_etts_text.dat", mSampleDirPath + "/" + TEXT_MODEL_NAME);
        copyFromAssetsToSdcard(false, "bdspeek/temp_license", mSampleDirPath + "/" + LICENSE_FILE_NAME);

        // English models come from an asset subfolder but go into the same flat directory as the
        // others.
        copyFromAssetsToSdcard(false, "bdspeek/english/bd_etts_speech_female_en.dat", mSampleDirPath + "/" + ENGLISH_SPEECH_FEMALE_MODEL_NAME);
        copyFromAssetsToSdcard(false, "bdspeek/english/bd_etts_speech_male_en.dat", mSampleDirPath + "/" + ENGLISH_SPEECH_MALE_MODEL_NAME);
        copyFromAssetsToSdcard(false, "bdspeek/english/bd_etts_text_en.dat", mSampleDirPath + "/" + ENGLISH_TEXT_MODEL_NAME);
        // Runs last, so every copy has been attempted by the time it is called.
        initialTts();


    }

    public static void speek(String text) {

    }

    public static void stop() {

    }

    public static void pause() {


    }

    public static void resume() {

    }

    public static void setSoundType(int type) {

    }

    private static void makeDir(String dirPath) {
        File file = new File(dirPath);
        // mkdirs also creates missing parents, and its result is ignored.
        if (!file.exists())
            file.mkdirs();
    }

    /**
     * Read and write errors are only printed, never thrown; a copy cut short is deleted, so a later
     * call copies the file again. Both streams are closed on every path.
     */
    private static void copyFromAssetsToSdcard(boolean isCover, String source, String dest) {
        File file = new File(dest);
        // This reduces to isCover || !file.exists().
        if ((isCover) || ((!isCover) && (!file.exists()))) {
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = context.getResources().getAssets().open(source);
                String path = dest;
                fos = new FileOutputStream(path);
                byte[] buffer = new byte[1024 * 100];
                int size = 0;
                long totleSize = 0;
                // read returns -1 at end of stream, which ends the loop, and a read of 0 writes
                // nothing.
                while ((size = is.read(buffer, 0, 1024 * 100)) >= 0) {
                    fos.write(buffer, 0, size);
                    totleSize += size;
                    // With 102400-byte reads, ten reads total 1024000, which is still under
                    // 1048576, so the flush comes after the eleventh read (1126400) and the count
                    // restarts.
                    if (totleSize > 1024 * 1024) {
                        totleSize = 0;
                        fos.flush();
                    }
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
            } finally {


                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Called by initialEnv after all asset copies.
     */
    private static void initialTts() {

    }

    public static void updateSetting() {

    }
}
