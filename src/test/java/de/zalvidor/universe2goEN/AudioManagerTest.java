/*
 * Builds a main and a patch expansion zip in a fresh data folder, then checks that lookups prefer
 * the patch file and that the audio manager reports how each info clip ended. Every media file is
 * given a one-second length, so idling the main looper for two seconds lets a clip run to its end.
 * Each end report lands in a list as "file type completed", and the tests compare that list in
 * order.
 */
package de.zalvidor.universe2goEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.android.vending.expansion.zipfile.Helpers;

import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.tools.AssetHelper;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioManagerTest {
    /**
     * Filled by the delegate in call order, one "file type completed" string per report.
     */
    private final List<String> ended = new ArrayList<>();
    private AudioManager audioManager;

    @Before
    public void setUp() throws Exception {
        // A new temp folder per test, so expansion files from one test never reach another.
        AppDelegate.dataFilePath = Files.createTempDirectory("data").toString();
        File dir = new File(Helpers.getObbSaveFilePath(AppDelegate.dataFilePath));
        // Main file, version 22: image 1 pixel wide and clips clip, info1 and info2.
        writeZip(new File(dir, Helpers.getExpansionAPKFileName(AppDelegate.getAppContext(), true, 22)), 1, "main", "clip.mp3", "info1.mp3", "info2.mp3");
        // Patch file, version 32: image 3 pixels wide and only clip.mp3, so the image width and
        // the clip text show which file answered.
        writeZip(new File(dir, Helpers.getExpansionAPKFileName(AppDelegate.getAppContext(), false, 32)), 3, "patch", "clip.mp3");
        // Every clip claims 1000 ms, so the 2 s idle below always reaches its end.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        audioManager = new AudioManager();
        audioManager.setDelegate((file, type, completed) -> ended.add(file + " " + type + " " + completed));
    }

    /**
     * Each clip's bytes are the file's label followed by the clip name, e.g. "patch" + "clip.mp3"
     * = "patchclip.mp3".
     */
    private static void writeZip(File f, int imageWidth, String content, String... clips) throws Exception {
        f.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry("image.png"));
            ImageIO.write(new BufferedImage(imageWidth, 2, BufferedImage.TYPE_INT_RGB), "png", zip);
            for (String clip : clips) {
                Phone.putStored(zip, clip, (content + clip).getBytes());
            }
        }
    }

    @Test
    public void patchExpansionFileOverridesMain() throws Exception {
        // Width 3 can only come from the patch file.
        assertEquals(3, AssetHelper.getImageFromAssets("image.png").getWidth());
        assertEquals("patchclip.mp3", readClip("clip.mp3"));
        // info1.mp3 is missing from the patch, so the lookup falls back to the main file.
        assertEquals("maininfo1.mp3", readClip("info1.mp3"));
    }

    private static String readClip(String file) throws Exception {
        try (AssetFileDescriptor afd = AssetHelper.getAssetPathForFile(file)) {
            // The descriptor's length bounds the read, so only this entry's bytes are returned.
            byte[] data = new byte[(int) afd.getLength()];
            new DataInputStream(afd.createInputStream()).readFully(data);
            return new String(data);
        }
    }

    @Test
    public void infoClipThatEndsReportsCompleted() {
        audioManager.playInfo("info1.mp3");
        assertTrue(audioManager.infoIsPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(audioManager.infoIsPlaying());
        // A clip that plays out reports completed true, once.
        assertEquals(List.of("info1.mp3 " + Constants.kAudioTypeInfo + " true"), ended);
    }

    @Test
    public void replacedCancelledOrMissingInfoClipsReportNotCompleted() {
        // The plain sound adds nothing to the list; only info clips report through the delegate
        // here.
        audioManager.playSound("clip.mp3");
        audioManager.playInfo("info1.mp3");
        audioManager.playInfo("info2.mp3");
        assertTrue(audioManager.infoIsPlaying());
        audioManager.cancelInfoAudio();
        audioManager.playInfo("missing.mp3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String info = " " + Constants.kAudioTypeInfo + " false";
        // info2 replacing info1, the cancel stopping info2, and a file not in either zip each
        // report false, in that order.
        assertEquals(List.of("info1.mp3" + info, "info2.mp3" + info, "missing.mp3" + info), ended);
    }
}
