/*
 * Plain data holder for the recognition answer, whose nesting mirrors the JSON: brs → data → page,
 * book and similarBooks, and finger → two Point2f arrays. There are no setters or constructors, so
 * the fields are filled from outside, such as by a JSON parser. Any key missing from the answer
 * leaves a reference null and a number 0, and every getter returns the raw field, so each step of
 * a chain like getBrs().getData().getPage() can be null. VTBRBookDataModel keeps a BookBean from
 * here as its bookInfo.
 */
package com.dravaren.basesdk.network.entity;

import com.dravaren.basesdk.recognize.alg.Point2f;

import java.util.List;

/**
 * Answer of sdk/recognize: the recognised page and book ("brs") and, when the cloud saw one, the
 * fingertip ("finger").
 */
public class RecognizeEntity {
    /**
     * Null when the answer carries no brs object, so callers must check it before calling
     * getData().
     */
    private BrsBean brs;
    /**
     * Callers must null-check finger before reading either array.
     */
    private FingerBean finger;

    public BrsBean getBrs() {
        return brs;
    }

    public FingerBean getFinger() {
        return finger;
    }

    /**
     * Adds one more level, data, so a page is reached as getBrs().getData().getPage().
     */
    public static class BrsBean {
        private DataBean data;

        public DataBean getData() {
            return data;
        }

        /**
         * page and book describe the same frame; similarBooks can be null or empty independently
         * of them.
         */
        public static class DataBean {
            private PageBean page;
            private BookBean book;
            /** IDs of other books that look close to this frame. */
            private List<Integer> similarBooks;

            public PageBean getPage() {
                return page;
            }

            public BookBean getBook() {
                return book;
            }

            public List<Integer> getSimilarBooks() {
                return similarBooks;
            }

            public static class PageBean {
                /**
                 * The page carries its own bookId, so a page can be tied to its book even when
                 * book is null.
                 */
                private int bookId;
                private int pageId;
                /** 1 cover, 5 text page, 8 back cover. */
                private int type;
                private int pagination;
                private int physicalIndex;
                /**
                 * Kept as an opaque string; nothing in this class parses it.
                 */
                private String extraData;

                public int getBookId() {
                    return bookId;
                }

                public int getPageId() {
                    return pageId;
                }

                public int getType() {
                    return type;
                }

                public int getPagination() {
                    return pagination;
                }

                public int getPhysicalIndex() {
                    return physicalIndex;
                }

                public String getExtraData() {
                    return extraData;
                }
            }

            /**
             * Book metadata; all of it is plain strings and ints with no checks, so empty or null
             * values pass through unchanged.
             */
            public static class BookBean {
                private int bookId;
                private String securityId;
                private String bookName;
                private String author;
                private String publisher;
                private String thumbnailCoverImage;
                /**
                 * An int with no values defined in this class.
                 */
                private int resourceType;

                public int getBookId() {
                    return bookId;
                }

                public String getSecurityId() {
                    return securityId;
                }

                public String getBookName() {
                    return bookName;
                }

                public String getAuthor() {
                    return author;
                }

                public String getPublisher() {
                    return publisher;
                }

                public String getThumbnailCoverImage() {
                    return thumbnailCoverImage;
                }

                public int getResourceType() {
                    return resourceType;
                }
            }
        }
    }

    public static class FingerBean {
        /**
         * Both arrays can be null, and their lengths are not fixed here.
         */
        private Point2f[] absolute;
        private Point2f[] relative;

        public Point2f[] getAbsolute() {
            return absolute;
        }

        public Point2f[] getRelative() {
            return relative;
        }
    }
}
