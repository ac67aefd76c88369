/*
 * List adapter that joins several child adapters into one list, each section preceded by a header
 * row. Header texts sit in an ArrayAdapter, and the child adapters sit in an insertion-ordered map
 * keyed by the same text. Every position lookup walks the sections in order, subtracting each
 * section's size (child count plus one header row) until the position falls inside one. View types
 * are offset so that each child's types occupy their own range above the header type 0.
 */
package nl.obbetix.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.obbetix.volvoniham.R;

public class PartitionedListAdapter extends BaseAdapter {

    public final static int TYPE_SECTION_HEADER = 0;

    public ArrayAdapter<String> headers;
    public Map<String, Adapter> partitions;
    private Context context;


    public PartitionedListAdapter(Context context) {
        this.context = context;
        headers = new ArrayAdapter<String>(this.context, R.layout.partition_adapter_header);
        partitions = new LinkedHashMap<String, Adapter>();
    }

    public void clear() {
        partitions.clear();
        headers.clear();
    }

    /**
     * When the header already exists, put replaces that section's adapter in its original place,
     * while headers gains another entry.
     */
    public void addPartition(String header, Adapter adapter) {
        headers.add(header);
        partitions.put(header, adapter);
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are disabled, so clicks and selection reach only child rows.
        return (this.getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    @Override
    public int getCount() {
        int total = 0;
        // Example: sections with 3 and 2 items give (3+1) + (2+1) = 7 rows.
        for (Adapter adapter : partitions.values())
            total += adapter.getCount() + 1;
        return total;
    }

    @Override
    public Object getItem(int position) {
        for (String header : partitions.keySet()) {
            Adapter adapter = partitions.get(header);
            int size = adapter.getCount() + 1;

            // Example with sections of 3 and 2 items: position 5 is past the first section's 4
            // rows, leaving 1, which is child item 0 of the second section.
            if (position == 0)
                return header;
            if (position < size)
                return adapter.getItem(position - 1);

            position -= size;
        }
        // Positions past the last section return null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Starts at 1 to reserve type 0 for headers, then adds each child's type count.
        int total = 1;
        for (Adapter adapter : partitions.values())
            total += adapter.getViewTypeCount();
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // The first child's types map to 1 to n, the next child's start at n+1, and so on. A
        // position past the end returns -1, which AdapterView treats as a type it does not
        // recycle.
        int type = 1;
        for (Object header : partitions.keySet()) {
            Adapter adapter = partitions.get(header);
            int size = adapter.getCount() + 1;

            if (position == 0)
                return TYPE_SECTION_HEADER;
            if (position < size)
                return type + adapter.getItemViewType(position - 1);

            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // sectionnum matches the header's index in headers, because addPartition fills headers and
        // the map in the same order.
        int sectionnum = 0;
        for (Object section : this.partitions.keySet()) {
            Adapter adapter = partitions.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0)
                return headers.getView(sectionnum, convertView, parent);
            if (position < size)
                return adapter.getView(position - 1, convertView, parent);

            position -= size;
            sectionnum++;
        }
        return null;
    }

}
