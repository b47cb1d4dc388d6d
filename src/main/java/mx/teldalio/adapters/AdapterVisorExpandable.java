/*
 * Drives an expandable list in which each group is a book and its children are that book's
 * download entries. Group rows show the book name. Child rows show the entry description, an
 * optional observation line, a status text and a status icon chosen from the entry's status code.
 * Both row kinds are recycled through view tags. setObjects swaps the whole list and notifies the
 * view, and a null list or a book with null downloads yields zero groups or zero children.
 */
package mx.teldalio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mx.teldalio.Descargas.EstatusDescargas;
import mx.teldalio.Entidades.Descarga;
import mx.teldalio.Entidades.Libro;
import mx.teldalio.raviewer.R;

public class AdapterVisorExpandable extends BaseExpandableListAdapter{

    /**
     * These are the books in group order. The list may be null, in which case both counts are
     * zero.
     */
    private ArrayList<Libro> Objects;
    private LayoutInflater inflater;
    
    public AdapterVisorExpandable(Context context, ArrayList<Libro> objects){
        super();
    	Objects = objects;
    	
    	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   	
    }

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
        if(Objects != null){
        	ArrayList<Descarga> descargas = Objects.get(groupPosition).getDescargas();
            if(descargas != null){
                return descargas.get(childPosition);
            }
        }                 
        return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The child id is only its index within the group, so it is unique only together with the
		// group id.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        HolderDescargas holder;

        // The holder caches all four child views so a recycled row skips the lookups.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_row_visor_descargas, parent, false);
        	holder = new HolderDescargas();
            holder.tvTextoDesplegar = convertView.findViewById(R.id.tvTextoDesplegar);
            holder.tvErrorDesplegar = convertView.findViewById(R.id.tvErrorDesplegar);
            holder.tvEstatus = convertView.findViewById(R.id.tvEstatus);
            holder.ivEstatus = convertView.findViewById(R.id.ivEstatus);
            convertView.setTag(holder);
        }else{
            holder = (HolderDescargas)convertView.getTag();
        }
        
        // The list asks only for children below getChildrenCount, which is zero in every case
        // where getChild would return null.
        Descarga descarga = (Descarga) getChild(groupPosition, childPosition);

        // The numeric status is mapped to its enum value. Descargando, Terminado and Error each
        // get an icon, and any other value hides the icon with GONE so it takes no space.
        EstatusDescargas estatus = EstatusDescargas.getEstatus(descarga.getStatus());

        switch (estatus){
            case Descargando:
                holder.ivEstatus.setVisibility(View.VISIBLE);
                holder.ivEstatus.setImageResource(R.drawable.downloading_descargas);
                break;
            case Terminado:
                holder.ivEstatus.setVisibility(View.VISIBLE);
                holder.ivEstatus.setImageResource(R.drawable.complete_descargas);
                break;
            case Error:
                holder.ivEstatus.setVisibility(View.VISIBLE);
                holder.ivEstatus.setImageResource(R.drawable.error_descargas);
                break;
            default:
                holder.ivEstatus.setVisibility(View.GONE);
                break;
        }

        holder.tvTextoDesplegar.setText(descarga.getDescripcion());

        String observacion = descarga.getObservacion();

        // The text is always set, even when empty, so a recycled row does not show an old
        // observation. The line is visible only for a non-null, non-empty value.
        holder.tvErrorDesplegar.setText(observacion);
        holder.tvErrorDesplegar.setVisibility(observacion != null && !observacion.isEmpty() ? View.VISIBLE : View.GONE);
        // The status label is the enum's own toString.
        holder.tvEstatus.setText(estatus.toString());
 
        return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		if(Objects != null){
			ArrayList<Descarga> descargas = Objects.get(groupPosition).getDescargas();
			if(descargas != null){
				return descargas.size();
			}
		}
		return 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The group id is the book's id rather than its position.
		return Objects.get(groupPosition).getIdLibro();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		TextView tvTitle;

        if(convertView == null){
            convertView = inflater.inflate(R.layout.group_view_descargas, parent, false);
            tvTitle = convertView.findViewById(R.id.tvTitle);
            // A group row stores its title TextView directly as the tag instead of using a holder
            // class.
            convertView.setTag(tvTitle);
        }else{
            tvTitle =  (TextView)convertView.getTag();
        }
        
        Libro objHeader = (Libro)getGroup(groupPosition);

        tvTitle.setText(objHeader.getNombre());
        
        return convertView;
	}

	@Override
	public Object getGroup(int groupPosition) {
        if(Objects != null){
    		return Objects.get(groupPosition);	
        }               
		return null;
	}

	@Override
	public int getGroupCount() {
		return Objects != null ? Objects.size() : 0;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
    
    static class HolderDescargas{
        TextView tvTextoDesplegar, tvErrorDesplegar,tvEstatus;
        ImageView ivEstatus;
    }


    /**
     * This replaces the list and calls notifyDataSetChanged so that groups and children are
     * rebuilt from the new books.
     */
    public void setObjects(ArrayList<Libro> objects){
        Objects = objects;
        this.notifyDataSetChanged();
    }
}
