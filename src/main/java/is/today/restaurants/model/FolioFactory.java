/*
 * Singleton factory for model objects. Each create method builds the object from its descriptor or
 * Receipt and injects its fields through the application ObjectGraph. It then calls postConstruct,
 * which runs after injection so it can use the injected fields. Folio also receives this factory.
 * Every create call returns a new object; nothing is cached here.
 */
package is.today.restaurants.model;

import dagger.ObjectGraph;

import is.today.restaurants.model.vo.ArticleDescriptor;
import is.today.restaurants.model.vo.FolioDescriptor;
import is.today.restaurants.model.vo.SectionDescriptor;
import is.today.restaurants.purchasing.Receipt;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioFactory
{

    @Inject
    public FolioFactory()
    {

    }

    public Folio createFolio(FolioDescriptor descriptor)
    {

        Folio folio = new Folio(descriptor, this);

        applicationGraph.inject(folio);

        folio.postConstruct();

        return folio;
    }

    public Article createArticle(ArticleDescriptor descriptor, Folio parent)
    {

        Article result = new Article(descriptor, parent);

        applicationGraph.inject(result);

        result.postConstruct();

        return result;
    }

    public OtherFolioPart createOtherFolioPart(ArticleDescriptor articleDescriptor, Folio parent)
    {

        OtherFolioPart result = new OtherFolioPart(articleDescriptor, parent);

        applicationGraph.inject(result);

        result.postConstruct();

        return result;
    }

    public Section createSection(SectionDescriptor descriptor, Folio parent)
    {

        Section section = new Section(descriptor, parent);

        applicationGraph.inject(section);

        section.postConstruct();

        return section;
    }
    
    public Subscription createSubscription(Receipt receipt) {
    	Subscription subscription = new Subscription(receipt);
    	
    	applicationGraph.inject(subscription);

        subscription.postConstruct();
        
        return subscription;
    }

    /**
     * Set by injection after construction, so the create methods work only on an injected factory,
     * not one made with plain new.
     */
    @Inject
    ObjectGraph applicationGraph;
}
