/*
 * Holds a native document handle, its file descriptor and a map from page index to native page
 * handle for the pages recorded so far; hasPage only tests that map. Bookmark and Meta are plain
 * holders with package-private fields and no setters, so only code in this package fills them.
 * Bookmarks form a tree through their children lists.
 */
package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import androidx.collection.ArrayMap;

public class PdfDocument {
    long nativeDocPtr;
    ParcelFileDescriptor fileDescriptor;
    /**
     * Keyed by page index, so an index absent here makes hasPage false even for a page the
     * document contains.
     */
    final Map<Integer, Long> nativePagesPtr = new ArrayMap<Integer, Long>();

    /**
     * Package-private, so instances are created only by code in this package.
     */
    PdfDocument() {
    }

    public boolean hasPage(int pageIndex) {
        return nativePagesPtr.containsKey(pageIndex);
    }

    public static class Bookmark {

        String title;

        long pageIdx;

        long nativePtr;

        /**
         * Starts as an empty list, so getChildren never returns null and hasChildren is false
         * until children are added.
         */
        private List<Bookmark> children = new ArrayList<Bookmark>();

        public List<Bookmark> getChildren() {
            return children;
        }

        public long getPageIdx() {
            return pageIdx;
        }

        public String getTitle() {
            return title;
        }

        public boolean hasChildren() {
            return !children.isEmpty();
        }
    }

    public static class Meta {

        String title;
        String author;
        String subject;
        String keywords;
        String creator;
        String producer;
        String creationDate;
        String modDate;

        public String getAuthor() {
            return author;
        }

        public String getCreationDate() {
            return creationDate;
        }

        public String getCreator() {
            return creator;
        }

        public String getKeywords() {
            return keywords;
        }

        public String getModDate() {
            return modDate;
        }

        public String getProducer() {
            return producer;
        }

        public String getSubject() {
            return subject;
        }

        public String getTitle() {
            return title;
        }
    }
}
