// Stand-in for the Wear support library's RecyclerViewMergeAdapter: lists its child adapters one after another (positions, view types, change notifications).
package android.support.wearable.view;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecyclerViewMergeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<RecyclerView.Adapter> adapters = new ArrayList<>();
    private final Map<RecyclerView.Adapter, RecyclerView.AdapterDataObserver> observers = new HashMap<>();
    // A merged view type is an index into these two lists: the child adapter's class and its own view
    // type. Children of one class share their holders, as their view types mean the same.
    private final List<Class<?>> typeClasses = new ArrayList<>();
    private final List<Integer> typeChildTypes = new ArrayList<>();

    public void addAdapter(final RecyclerView.Adapter adapter) {
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                notifyItemRangeChanged(offsetOf(adapter) + start, count);
            }

            @Override
            public void onItemRangeChanged(int start, int count, Object payload) {
                notifyItemRangeChanged(offsetOf(adapter) + start, count, payload);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                notifyItemRangeInserted(offsetOf(adapter) + start, count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                notifyItemRangeRemoved(offsetOf(adapter) + start, count);
            }

            @Override
            public void onItemRangeMoved(int from, int to, int count) {
                notifyDataSetChanged();
            }
        };
        adapter.registerAdapterDataObserver(observer);
        observers.put(adapter, observer);
        adapters.add(adapter);
        notifyItemRangeInserted(offsetOf(adapter), adapter.getItemCount());
    }

    public void removeAdapter(RecyclerView.Adapter adapter) {
        if (!adapters.contains(adapter)) {
            return;
        }
        int start = offsetOf(adapter);
        adapters.remove(adapter);
        adapter.unregisterAdapterDataObserver(observers.remove(adapter));
        notifyItemRangeRemoved(start, adapter.getItemCount());
    }

    /** The child adapter that shows the item at this merged position, or null past the end. */
    public RecyclerView.Adapter getAdapterForPosition(int position) {
        for (RecyclerView.Adapter adapter : adapters) {
            if (position < adapter.getItemCount()) {
                return adapter;
            }
            position -= adapter.getItemCount();
        }
        return null;
    }

    /** The position of this merged position within its child adapter, or -1 past the end. */
    public int getChildPosition(int position) {
        for (RecyclerView.Adapter adapter : adapters) {
            if (position < adapter.getItemCount()) {
                return position;
            }
            position -= adapter.getItemCount();
        }
        return -1;
    }

    private int offsetOf(RecyclerView.Adapter child) {
        int offset = 0;
        for (RecyclerView.Adapter adapter : adapters) {
            if (adapter == child) {
                break;
            }
            offset += adapter.getItemCount();
        }
        return offset;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (RecyclerView.Adapter adapter : adapters) {
            count += adapter.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        RecyclerView.Adapter adapter = getAdapterForPosition(position);
        int childType = adapter.getItemViewType(getChildPosition(position));
        for (int i = 0; i < typeClasses.size(); i++) {
            if (typeClasses.get(i) == adapter.getClass() && typeChildTypes.get(i) == childType) {
                return i;
            }
        }
        typeClasses.add(adapter.getClass());
        typeChildTypes.add(childType);
        return typeClasses.size() - 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        for (RecyclerView.Adapter adapter : adapters) {
            if (adapter.getClass() == typeClasses.get(viewType)) {
                return adapter.onCreateViewHolder(parent, typeChildTypes.get(viewType));
            }
        }
        throw new IllegalStateException("No child adapter for view type " + viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        getAdapterForPosition(position).onBindViewHolder(holder, getChildPosition(position));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        getAdapterForPosition(position).onBindViewHolder(holder, getChildPosition(position), payloads);
    }
}
