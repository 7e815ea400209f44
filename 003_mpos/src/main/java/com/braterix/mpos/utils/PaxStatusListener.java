/*
 * Answers EasyLink status callbacks. App-selection requests are turned into lists of AppSelectItem
 * and passed to AppSelectConverter; the two-list variant first pairs names with AIDs by position.
 * PIN entry is answered with a SUCCESS response, and the remaining callbacks return null or do
 * nothing.
 */
package com.braterix.mpos.utils;

import com.paxsz.easylink.listener.IReportStatusListener;
import com.paxsz.easylink.model.AppSelectResponse;
import com.paxsz.easylink.model.CommonResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PaxStatusListener implements IReportStatusListener {

    @NotNull
    public final AppSelectResponse onSelectApp(@Nullable String activity, int source, @Nullable List paxItems) {
        return AppSelectConverter.convert(paxItems);
    }

    @NotNull
    public final AppSelectResponse onSelectApp(@Nullable String digitalType, int source, @Nullable List names, @Nullable List aids) {
        List paxItems;
        // Null lists or lists of unequal length go to the fallback; only non-null lists of equal
        // length are paired in full below.
        if (names == null || aids == null || names.size() != aids.size()) {
            // A null or empty list on either side gives no items; for example, names [A, B] with
            // empty aids yields an empty list.
            if (names == null || names.isEmpty() || aids == null || aids.isEmpty()) {
                paxItems = CollectionsKt.emptyList();
            } else {
                // Sizes differ: fall back to pairing only the first name with the first AID
                paxItems = CollectionsKt.listOf(new AppSelectItem((String) CollectionsKt.first(names), (String) CollectionsKt.first(aids), 0, null));
            }
        } else {
            // Pairs by position, which is also passed as each item's index: names [A, B] and aids
            // [X, Y] give (A, X, 0) and (B, Y, 1), and two empty lists give no items.
            Iterable iterableIndices = CollectionsKt.getIndices(names);
            Collection destination = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterableIndices, 10));
            Iterator iterator = iterableIndices.iterator();
            while (iterator.hasNext()) {
                int i = ((IntIterator) iterator).nextInt();
                destination.add(new AppSelectItem((String) names.get(i), (String) aids.get(i), i, null));
            }

            paxItems = (List) destination;
        }

        return AppSelectConverter.convertItems(paxItems);
    }

    @Nullable
    public final ArrayList onSetParamToPinPad(@Nullable String appId, @Nullable ArrayList key, @Nullable ArrayList value, int type) {
        // Returns null and ignores all the given keys and values.
        return null;
    }

    @Nullable
    public final ArrayList onRunCmd(@Nullable ArrayList cmd, int type) {
        return null;
    }

    public final void onReportSearchMode(@Nullable String appId, int type) {
    }

    public final void onReadCard(@Nullable String keysInfo, int limitType, int accountType) {
    }

    @NotNull
    public final CommonResponse onEnterPin(@Nullable String appId, int tipAmount, @Nullable String formData) {
        CommonResponse response = new CommonResponse();
        // Reports success at once; appId, tipAmount and formData are not read.
        response.setStatus("SUCCESS");

        return response;
    }
}
