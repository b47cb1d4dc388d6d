package mx.teldalio.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import mx.teldalio.Db.IndiceRecursoBD;
import mx.teldalio.Entidades.Indice;
import mx.teldalio.Entidades.IndiceRecurso;
import mx.teldalio.raviewer.R;

/**
 *	Customizar adaptador para cargar un ArrayList 
 *	con el custom layout en cada row
 * 
 */

public class AdapterTargets extends ArrayAdapter<Indice>{

	private Activity ctx = null;
    private ArrayList<Indice> lstIndices = null;
	private int layoutResourceId;
	
	public AdapterTargets(Activity activity, int layoutResourceId, ArrayList<Indice> lstIndices) {
		// The same list is handed to ArrayAdapter and kept in lstIndices, so both see the same
		// contents.
		super(activity, layoutResourceId, lstIndices);
		this.ctx = activity;
		this.layoutResourceId = layoutResourceId;
		this.lstIndices = lstIndices;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View view = convertView;
        ViewHolder holder;
        
    	if(view == null){
    		
    		LayoutInflater inflater = ((LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)); 
    		view = inflater.inflate(layoutResourceId, parent, false);
            
            holder = new ViewHolder();            
            holder.ivTarget = view.findViewById(R.id.ivTarget);
            holder.tvTitulo = view.findViewById(R.id.tvTitulo);
            holder.tvDescripcion = view.findViewById(R.id.tvDescripcion);
            holder.tvPagina = view.findViewById(R.id.tvPagina);
            
            view.setTag(holder);
        }
    	else{
    		holder = (ViewHolder)view.getTag();
        }
    	
    	Indice indice = lstIndices.get(position);
    	
    	// A database helper is opened and closed on every bind. The target image is set only when
    	// the index has a linked resource record; otherwise a recycled row is cleared.
    	IndiceRecursoBD indiceRecursoBD = new IndiceRecursoBD(ctx);
    	IndiceRecurso recurso = indiceRecursoBD.DameRecursoIndice(indice.getIdIndice());
    	indiceRecursoBD.Close();
    	
    	if(recurso != null)
    		setImage(holder.ivTarget, indice.getUrlImagen());
    	else
    		setImage(holder.ivTarget, "");
    	
        holder.tvTitulo.setText(indice.getTitulo());
        holder.tvDescripcion.setText(indice.getDescripcion());
        holder.tvPagina.setText(getLocalizacion(indice.getPagina()));
        
        return view;
    }
    
    /**
     * Only a whole integer or decimal gets the page prefix: "12" becomes "Página 12" and "3.5"
     * becomes "Página 3.5", while "12a" or an empty string is returned unchanged.
     */
    private String getLocalizacion(String pagina){
    	String localizacion = pagina;
    	

        //Validar si es un numero entero o decimal
        String regEx = "\\d+(?:\\.\\d+)?"; 
        if(localizacion.matches(regEx))
            localizacion = "P\u00e1gina " + localizacion;
    	
    	return localizacion;
    }
    
    private void setImage(ImageView img, String urlImage){
        if(urlImage.isEmpty() || !new File(urlImage).exists()){
        	//Hacer vacia la imagen y el tag en caso de que no haya imagen
        	Picasso.with(ctx).cancelRequest(img);
        	img.setImageDrawable(null);
        	img.setTag("");
        }
        else{
            // The tag holds the path so other code can tell whether this view shows an image.
            Picasso.with(ctx).load("file://" + urlImage).into(img);
            
            //Asignar un valor al tag en caso de que si exista imagen            
            img.setTag(urlImage); 
        }
    }
    
    static class ViewHolder{
        ImageView ivTarget;
        TextView tvTitulo;
        TextView tvDescripcion;
        TextView tvPagina;
    }
}
