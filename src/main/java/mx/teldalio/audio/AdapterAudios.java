/*
 * Shows each Track's title in a one-line list row and paints the row at the selected position with
 * a highlight color. The selection starts at -1, which matches no row. setItemSeleccionado stores
 * a new position and asks the list to redraw.
 */
package mx.teldalio.audio;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import mx.teldalio.raviewer.R;

/**
 * Lista de audios; resalta el que se está reproduciendo.
 */
public class AdapterAudios extends ArrayAdapter<Track> {

    private int itemSeleccionado = -1;

    public AdapterAudios(Context context, ArrayList<Track> lista) {
        super(context, android.R.layout.simple_list_item_1, lista);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses the row. The text is then replaced by the title and
        // the background is set on every call, so a reused row never keeps an old highlight.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getTitulo());
        view.setBackgroundColor(position == itemSeleccionado
                ? getContext().getResources().getColor(R.color.highlight_selector) : Color.TRANSPARENT);
        return view;
    }

    public void setItemSeleccionado(int itemSeleccionado) {
        this.itemSeleccionado = itemSeleccionado;
        notifyDataSetChanged();
    }
}
