package mx.teldalio.adapters;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import mx.teldalio.Callbacks.ItemClickListener;
import mx.teldalio.Entidades.Libro;
import mx.teldalio.Entidades.Subsistema;
import mx.teldalio.Utils.Estatus;
import mx.teldalio.raviewer.R;

/**
 *  <p/>
 *  Adaptador para gridview de la pantalla principal
 *  mostrando secciones.
 */
public class SectionedGridAdapter extends RecyclerView.Adapter<SectionedGridAdapter.ViewHolder> {

    /**
     * View types are the layout resource ids themselves, so onCreateViewHolder can inflate
     * viewType directly. The two must stay distinct.
     */
    private static final int VIEW_TYPE_ITEM = R.layout.layout_item;
    private static final int VIEW_TYPE_SECTION = R.layout.layout_section;

    private final Context mContext;
    private final ItemClickListener mItemClickListener;
    private ArrayList<Object> mDataArrayList;
    private final TextView header;
    private final View parentHeader;
    private final GridLayoutManager gridLayoutManager;


    public SectionedGridAdapter(Context context, ArrayList<Object> mDataArrayList, final GridLayoutManager gridLayoutManager, ItemClickListener itemClickListener, TextView header) {
        mContext = context;
        mItemClickListener = itemClickListener;
        this.mDataArrayList = mDataArrayList;

        // A section fills a whole row and a book takes one cell. With a span count of 3, a section
        // uses all 3 cells.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isSection(position) ? gridLayoutManager.getSpanCount() : 1;
            }
        });

        this.gridLayoutManager = gridLayoutManager;

        this.header = header;
        parentHeader = (View)header.getParent();
        // The sticky header stays hidden until ConfigurarTopHeader decides what to show.
        parentHeader.setVisibility(View.GONE);

        // This must run before ConfigurarTopHeader, which uses each book's idSubsistema as a list
        // index.
        getHeaders();
    }


    /**
     * Each Subsistema's id is overwritten with its own position in the list, and every book after
     * it gets that position as idSubsistema. For [S, L, L, S, L] the sections get 0 and 3 and the
     * books get 0, 0 and 3. Books before the first section keep their own value.
     */
    private void getHeaders(){
        int idSubsistema = -1;

        if(mDataArrayList != null){
            int size = mDataArrayList.size();

            for(int i=0; i<size; i++){
                if(mDataArrayList.get(i) instanceof Libro){
                    if(idSubsistema >= 0)
                        ((Libro)mDataArrayList.get(i)).setIdSubsistema(idSubsistema);
                }
                else{
                    //Obtener los datos del subsistema
                    Subsistema s = (Subsistema)mDataArrayList.get(i);
                    s.setId(i);

                    //Obtener el id del subsistema
                    idSubsistema = s.getId();
                }
            }
        }
    }

    /**
     * Anything that is not a Subsistema is treated as a Libro.
     */
    private boolean isSection(int position) {
        return mDataArrayList.get(position) instanceof Subsistema;
    }

    /**
     * Marks the first matching book that is not yet downloaded and redraws only when a status
     * actually changed. Matches that are already downloaded are passed over.
     */
    public void ActualizarStatus(String isbnLibroDescarga){
    	if(mDataArrayList != null){
            int size = mDataArrayList.size();
    		for(int i=0; i<size; i++){
    			if(mDataArrayList.get(i) instanceof Libro){
    				Libro l = (Libro)mDataArrayList.get(i);
    				if(l.getIsbn().equals(isbnLibroDescarga)){
    					if(l.getEstatus() != Estatus.Descargado){
    						l.setEstatus(Estatus.Descargado);
    						notifyDataSetChanged();
    						break;
    					}
    				}
    			}
    		}
    	}
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        return new ViewHolder(layoutInflater.inflate(viewType, parent, false), viewType);
    }



    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        switch (viewHolder.viewType) {
            case VIEW_TYPE_ITEM:
                final Libro item = (Libro) mDataArrayList.get(position);

                Picasso.with(mContext).load(item.getUrlImagen()).into(viewHolder.itemImageView);

                // The listener is reset on every bind so a recycled cell reports its current book.
                viewHolder.itemImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mItemClickListener.itemClicked(item);
                    }
                });

                // The label is hidden only for NoDescargado.
                viewHolder.imgLabelGreen.setVisibility(item.getEstatus() == Estatus.NoDescargado ? View.GONE : View.VISIBLE);

                switch (item.getEstatus()){
                    case Descargado:
                        viewHolder.imgLabelGreen.setImageResource(R.drawable.label_descargado);
                        break;
                    case Actualizar:
                        viewHolder.imgLabelGreen.setImageResource(R.drawable.label_actualizacion);
                        break;
                }

                break;
            case VIEW_TYPE_SECTION:
                Subsistema section = (Subsistema) mDataArrayList.get(position);

                viewHolder.sectionTextView.setText(section.getNombre());

                break;
        }

    }

    /**
     * Configurar cual será el header que permanecerá al scrollear el grid
     */
    public void ConfigurarTopHeader(){
        //Obtener el primer elemento que se encuentra visible
        int positionFirstItemVisible = gridLayoutManager.findFirstVisibleItemPosition();

        // A negative position means no item is laid out yet, and then the header is left as it is.
        if(positionFirstItemVisible >= 0){
            Object objetoVisible = mDataArrayList.get(positionFirstItemVisible);

            //Si el elemento en la primera posición es un subsistena, unicamente
            // asignar ese valor al header
            if(objetoVisible instanceof Subsistema){

                Subsistema s = (Subsistema)objetoVisible;
                header.setText(s.getNombre());

                parentHeader.setVisibility(View.VISIBLE);

                //Obtener la vista que se encuentra al primera posición del grid de libros
                int top = gridLayoutManager.findViewByPosition(positionFirstItemVisible).getTop();
                int altura = parentHeader.getHeight();

                RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams)parentHeader.getLayoutParams();

                //Si el top de la primera posición es mayor a 0 y el top de la primera posicion
                // es menor a la altura del header...
                if(top > 0 && top < altura){
                    // The header is pushed up by the part of its height the section has not yet
                    // covered. With top 20 and height 50 the top margin is -30.
                    relativeLayoutParams.setMargins(0, top-altura, 0, 0);
                }
                else {
                    relativeLayoutParams.setMargins(0, 0, 0, 0);
                }

                parentHeader.setLayoutParams(relativeLayoutParams);
            }
            //En caso contrario, entonces se obtiene el item visible y se consulta el
            // idSubsistema de ahi, en base a la altura de los top de la primera posicion visible
            // y la siguiente posición para saber si mostrar u ocultar el header
            else{


                Boolean isTopHeader = false;

                // Here altura holds the span count, so the loop scans one row's worth of following
                // positions for a section. With first visible 10 and span 3 it checks 11 to 13.
                int altura = gridLayoutManager.getSpanCount();
                int posicion = -1;
                Object o = null;

                for(int i=1; i<=altura; i++){
                    posicion = positionFirstItemVisible + i;

                    //Validar que la posicion sea menor al tamaño del array para poder validar
                    if(posicion < mDataArrayList.size()){

                        //Obtener el item de esta posicion
                        o = mDataArrayList.get(posicion);
                        if(o instanceof Subsistema) {
                            isTopHeader = true;
                            break;
                        }
                    }
                }

                Subsistema s;

                // o is non-null whenever at least one following position exists, even if it is a
                // book. In that case isTopHeader stays false and the margin is reset.
                if(o != null){

                    //Obtener el top de la vista en base la posicion de la primera vista que sea un subsistema
                    View currentViewVisible = gridLayoutManager.findViewByPosition(posicion);

                    // findViewByPosition returns null for a position that is not laid out, and
                    // then no push-up is applied.
                    if(currentViewVisible != null) {

                        //Obtener el top del elemento
                        int top = currentViewVisible.getTop();

                        //Obtener la altura del header
                        altura = parentHeader.getHeight();

                        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) parentHeader.getLayoutParams();

                        //Si el top de la primera posición es mayor a 0 y el top de la primera posicion
                        // es menor a la altura del header...
                        if (top > 0 && top < altura) {
                            relativeLayoutParams.setMargins(0, top - altura, 0, 0);
                            parentHeader.setLayoutParams(relativeLayoutParams);
                        } else {
                            isTopHeader = false;
                        }
                    }
                    else
                        isTopHeader = false;

                    // idSubsistema is the section's list index set by getHeaders, so the lookup
                    // below returns that book's section.
                    Libro l = (Libro)objetoVisible;
                    //Realizar los cambios de objeto
                    s = (Subsistema)mDataArrayList.get(l.getIdSubsistema());
                    header.setText(s.getNombre());
                    parentHeader.setVisibility(View.VISIBLE);

                    // With no incoming section close enough, the header sits at its normal place.
                    if(!isTopHeader){
                        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) parentHeader.getLayoutParams();
                        relativeLayoutParams.setMargins(0, 0, 0, 0);
                        parentHeader.setLayoutParams(relativeLayoutParams);
                    }
                }
                else {
                    Libro l = (Libro)objetoVisible;
                    //Realizar los cambios de objeto
                    s = (Subsistema)mDataArrayList.get(l.getIdSubsistema());
                    header.setText(s.getNombre());
                    parentHeader.setVisibility(View.VISIBLE);

                    if(!isTopHeader){
                        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) parentHeader.getLayoutParams();
                        relativeLayoutParams.setMargins(0, 0, 0, 0);
                        parentHeader.setLayoutParams(relativeLayoutParams);
                    }
                }

            }
        }
    }

    @Override
    public int getItemCount() {
        // Unlike getHeaders, this assumes the list is non-null.
        return mDataArrayList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return isSection(position) ? VIEW_TYPE_SECTION : VIEW_TYPE_ITEM;
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView itemImageView, imgLabelGreen;
        TextView sectionTextView;
        int viewType;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);

            this.viewType = viewType;

            // Only item holders look up the image views, and section holders only have the title
            // text.
            if(this.viewType == VIEW_TYPE_ITEM){
                imgLabelGreen = itemView.findViewById(R.id.imageViewLabelGreen);
                itemImageView = itemView.findViewById(R.id.item_image_view);
            }
            else
                sectionTextView = itemView.findViewById(R.id.text_section);
        }
    }
}
