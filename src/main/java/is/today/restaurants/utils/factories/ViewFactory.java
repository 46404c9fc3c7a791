/*
 * Builds the reader's main views for a Context. ScrollView2D and the drawer layout are inflated
 * from XML, while ArticleView is constructed in code. createFolioView also links the inflated
 * table-of-contents list to its drawer before returning.
 */
package is.today.restaurants.utils.factories;

import android.content.Context;
import android.view.LayoutInflater;

import is.today.restaurants.R;
import is.today.restaurants.folioview.toc.TocListView;
import is.today.restaurants.folioview.view.ArticleView;
import is.today.restaurants.folioview.view.FolioDrawerLayout;
import is.today.restaurants.folioview.view.ScrollView2D;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewFactory
{

    @Inject
    public ViewFactory()
    {

    }

    public ScrollView2D createScrollView(Context context)
    {
        // With a null parent, the root's layout_ attributes from XML are not applied. The cast
        // requires the layout's root element to be a ScrollView2D.
        return (ScrollView2D) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.scroll_view_2d, null);
    }

    public ArticleView createArticleView(Context context)
    {
        return new ArticleView(context);
    }

    public FolioDrawerLayout createFolioView(Context context)
    {
        FolioDrawerLayout drawerLayout = (FolioDrawerLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.folio_drawer_layout, null);
        // The layout must contain a TocListView with id tocList. Otherwise tocView is null and the
        // next line throws.
        TocListView tocView = (TocListView) drawerLayout.findViewById(R.id.tocList);
        // Gives the list a reference back to the drawer that contains it.
        tocView.setDrawerLayout(drawerLayout);
        return drawerLayout;
    }
}
