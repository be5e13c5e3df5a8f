package com.solvevex.huiben;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * The host's audio output for every test (robolectric.properties): a sound that no test described
 * plays for 200 ms. Robolectric's own player throws on it instead, on the audio engine's thread,
 * where the app's crash handler then ends the JVM; sounds queued by an earlier test can reach it.
 */
@Implements(MediaPlayer.class)
public class ShadowHostMediaPlayer extends ShadowMediaPlayer {
    @Override
    public void doSetDataSource(DataSource dataSource) {
        try {
            super.doSetDataSource(dataSource);
        } catch (IllegalArgumentException unknown) {
            addMediaInfo(dataSource, new MediaInfo(200, 0));
            super.doSetDataSource(dataSource);
        }
    }

    /** A sound described with a negative preparation delay fails to prepare, as an unreadable file does. */
    @Implementation
    @Override
    protected void prepare() {
        if (getMediaInfo().getPreparationDelay() < 0) {
            ShadowHostMediaPlayer.<RuntimeException>fail(new IOException("Prepare failed."));
        }
        super.prepare();
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> void fail(Exception e) throws E {
        throw (E) e;
    }
}
