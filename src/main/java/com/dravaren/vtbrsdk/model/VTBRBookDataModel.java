package com.dravaren.vtbrsdk.model;

import com.dravaren.basesdk.network.entity.RecognizeEntity;

import java.util.List;

/**
 * One recognition result as the reading layer hands it on: the page, its book and the request's
 * round trip in milliseconds.
 */
public class VTBRBookDataModel {
    public int bookId;
    public int pageId;
    public int pageType;
    public int pagination;
    public int physicalIndex;
    public String extraData;
    public List<Integer> similarBooks;
    public RecognizeEntity.BrsBean.DataBean.BookBean bookInfo;
    public long elapsedTime;

    @Override
    public String toString() {
        return "{bookId=" + bookId + ", pageId=" + pageId + ", pageType=" + pageType
                + ", pagination=" + pagination + ", elapsedTime=" + elapsedTime + "}";
    }
}
