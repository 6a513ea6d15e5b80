/*
 * Binds two parallel lists to rows of R.layout.item: row i shows titles[i] as text and colors[i]
 * as the background of colorView. The row count comes from titles alone, so colors needs at least
 * as many entries or binding throws IndexOutOfBoundsException. Each row's ViewHolder sends taps to
 * the one listener set with setClickListener, if one is set.
 */
package com.alvoro.tv.demo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {
    private List<String> titles;
    private List<Integer> colors;
    private LayoutInflater inflater;
    private ItemClickListener itemClickListener;

    /**
     * Keeps references to the given lists; later changes to them appear only after a notify call.
     */
    public MyRecyclerViewAdapter(Context context, List<String> titles, List<Integer> colors) {
        this.inflater = LayoutInflater.from(context);
        this.titles = titles;
        this.colors = colors;
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textView;
        View colorView;
        ViewHolder(View itemView) {
            super(itemView);
            colorView = itemView.findViewById(R.id.colorView);
            textView = itemView.findViewById(R.id.textView);
            itemView.setOnClickListener(this);
        }
        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition returns NO_POSITION (-1) while a row is being removed or
                // rebound, and that value is passed on unchanged.
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int color = colors.get(position);
        String title = titles.get(position);
        holder.colorView.setBackgroundColor(color);
        holder.textView.setText(title);
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }
}
