/*
 * Backs a list or grid with an array of books, inflating the given row layout for each and showing
 * the book's cover from a local file through Picasso. Rows are recycled with a holder stored in
 * the view tag, so the cover view is looked up once per inflated row. One selected position, set
 * from outside, paints that row in the highlight color and every other row transparent.
 */
package mx.teldalio.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

import mx.teldalio.Entidades.Libro;
import mx.teldalio.raviewer.R;

/**
 *	Customizar adaptador para cargar un arreglo de libros
 *	con el custom layout en cada row
 * 
 */
public class AdapterLibros extends BaseAdapter{

    int ResourceId;
    Libro[] Objects = null;
    /**
     * A value of -1 means no row is selected, and getView treats any negative value the same way.
     */
    private int itemSeleccionado = -1;
    private Context context;
    private LayoutInflater inflater;
	
    public AdapterLibros(Context context,int resourceId, Libro[] objects){
        super();
        ResourceId = resourceId;
        Objects = objects;
        this.context = context;
        if (context == null)
            return;
        inflater = LayoutInflater.from(context);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A new row is inflated and its cover view is cached in a holder tag. A recycled row
        // reuses that holder, so findViewById runs once per row view.
        if(convertView == null){
        	convertView = inflater.inflate(ResourceId, parent, false);
        	
        	holder = new Holder();            
            holder.img = convertView.findViewById(R.id.ivPortada);
            
            convertView.setTag(holder);
        }else{
            holder = (Holder)convertView.getTag();
        }
        
        Libro item = Objects[position];
        
        //Seleccionar el row si es un item seleccionado
        if(itemSeleccionado >= 0 && position == itemSeleccionado)
        	convertView.setBackgroundColor(context.getResources().getColor(R.color.highlight_selector));
        else
        	convertView.setBackgroundColor(Color.TRANSPARENT);
        
        
        // This runs on every bind, so a recycled row never keeps the previous book's cover.
        setImage(holder.img, item.getUrlImagen());
        
        
        return convertView;
    }
    
    private void setImage(ImageView img, String urlImage){
        if(!urlImage.isEmpty() && new File(urlImage).exists())
        	Picasso.with(context).load("file://" + urlImage).into(img);
        else{
        	Picasso.with(context).cancelRequest(img);
        	img.setImageDrawable(null);
        }
    }
    
    @Override
    public int getCount() {
        // A null array counts as zero rows.
        return Objects != null ? Objects.length : 0;
    }

    @Override
    public Libro getItem(int position) {
        // A position past the end, or a null array, yields null instead of throwing.
        return Objects != null && position < Objects.length ? Objects[position] : null;
    }
    
    static class Holder{
        ImageView img;
    }

    public int getItemSeleccionado() {
        return itemSeleccionado;
    }

    /**
     * This does not notify the list, so the highlight moves only when rows are next bound.
     */
    public void setItemSeleccionado(int itemSeleccionado) {
        this.itemSeleccionado = itemSeleccionado;
    }

    @Override
    public long getItemId(int index) {
        // The position doubles as the id.
        return index;
    }
}
