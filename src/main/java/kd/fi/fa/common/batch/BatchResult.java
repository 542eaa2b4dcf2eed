package kd.fi.fa.common.batch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;

/**
 * The result of a batch: the items done, with their results, and the items that failed, with
 * their messages.
 */
public class BatchResult<T, R> {
    /**
     * A list, so an item reported done twice counts twice.
     */
    private final List<T> succeeded = new ArrayList<>();
    /**
     * Failures keep the order they came in. Failing an item again keeps its first place but takes
     * the new message.
     */
    private final Map<T, String> failed = new LinkedHashMap<>();

    public void success(T item) {
        succeeded.add(item);
    }

    public void fail(T item, String message) {
        failed.put(item, message);
    }

    public boolean hasFailure() {
        return !failed.isEmpty();
    }

    /** "title: n succeeded, m failed." */
    public String getMessage(String title) {
        // Counts entries, not distinct items. For example, 3 done and 1 failed put 3 in %2$s and 1
        // in %3$s.
        return String.format(ResManager.loadKDString("%1$s：成功%2$s条，失败%3$s条。", "BatchResult_0", "fi-fa-common"), title,
                succeeded.size(), failed.size());
    }

    /** A line for each failed item: its name, then its message. */
    public String getDetailMessage(Function<T, String> name) {
        StringBuilder detail = new StringBuilder();
        for (Map.Entry<T, String> f : failed.entrySet()) {
            // A newline goes only between lines, so the text never starts or ends with one; with
            // no failures it is empty.
            detail.append(detail.length() == 0 ? "" : "\n").append(name.apply(f.getKey())).append(": ").append(f.getValue());
        }
        return detail.toString();
    }
}
