/*
 * Data model for a book's hot zones, nested as pages → frames → position (shape type and outline
 * points) plus audios (three lists of sounds). Only getPages replaces a missing list with an empty
 * one; getFrames, getShape and the AudiosBean getters return the raw field, which can be null, so
 * callers must check each level. index is the one value not read from the file: it is transient
 * and is set through setIndex by whoever looks a frame up.
 */
package com.dravaren.vtbrsdk.model;

import java.util.Collections;
import java.util.List;

/**
 * A book's hot zones (finger.json in its resource zip): per page the frames, each with a shape in
 * relative page coordinates (0..1) and the audio played when a fingertip lands in it.
 */
public class FingerAudioBean {
    private long timestamp;
    private List<PagesBean> pages;

    public long getTimestamp() {
        return timestamp;
    }

    public List<PagesBean> getPages() {
        // An empty list stands in for a missing pages key, so callers can loop over it without a
        // null check.
        return pages != null ? pages : Collections.<PagesBean>emptyList();
    }

    /**
     * One vertex of a hot-zone outline; the order of the list in PositionBean gives the polygon's
     * order.
     */
    public static class Shape {
        private float x;
        private float y;

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }

    public static class PagesBean {
        private int pageId;
        private List<FramesBean> frames;

        public int getPageId() {
            return pageId;
        }

        /**
         * Can return null, unlike getPages.
         */
        public List<FramesBean> getFrames() {
            return frames;
        }

        public static class FramesBean {
            private int frameId;
            private String extraData;
            private PositionBean position;
            private AudiosBean audios;
            /** Position in the page's frame list, set by whoever looks the frame up. */
            private transient int index;

            public int getFrameId() {
                return frameId;
            }

            public String getExtraData() {
                return extraData;
            }

            public PositionBean getPosition() {
                return position;
            }

            public AudiosBean getAudios() {
                return audios;
            }

            /**
             * Returns 0 until setIndex is called, because a transient field gets no value from
             * deserialization and an int defaults to 0.
             */
            public int getIndex() {
                return index;
            }

            public void setIndex(int index) {
                this.index = index;
            }

            /** shapeType 1: rectangle spanned by the points; otherwise the polygon through them. */
            public static class PositionBean {
                private int shapeType;
                private List<Shape> shape;

                public int getShapeType() {
                    return shapeType;
                }

                public List<Shape> getShape() {
                    return shape;
                }
            }

            /**
             * Each list can be null independently of the others.
             */
            public static class AudiosBean {
                private List<AudioBean> bgMusic;
                private List<AudioBean> effectSound;
                private List<AudioBean> voice;

                public List<AudioBean> getBgMusic() {
                    return bgMusic;
                }

                public List<AudioBean> getEffectSound() {
                    return effectSound;
                }

                public List<AudioBean> getVoice() {
                    return voice;
                }

                /**
                 * Inside this file the name means this nested class, not the page-audio AudioBean
                 * of the same package; unlike that file's SoundBean, it has no loop flag.
                 */
                public static class AudioBean {
                    private String fileName;
                    private float startAt;

                    public String getFileName() {
                        return fileName;
                    }

                    public float getStartAt() {
                        return startAt;
                    }
                }
            }
        }
    }
}
