/*
 * Runs as an Operation that parses one article's manifest. It opens Folio.xml in the article's
 * root directory, reads it into an ArticleDescriptor with FolioXmlReader, and applies the result
 * to the Article through updateWith. The right-binding flag from the constructor goes to the
 * reader unchanged. The injected file and stream helpers create the File and the InputStream, so
 * doWork depends on those fields being injected before it runs.
 */
package is.today.restaurants.library.operation;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.parser.FolioReaderException;
import is.today.restaurants.foliomodel.parser.FolioXmlReader;
import is.today.restaurants.model.Article;
import is.today.restaurants.model.vo.ArticleDescriptor;
import is.today.restaurants.persistence.PersistenceManager;
import is.today.restaurants.utils.FileUtils;
import is.today.restaurants.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.inject.Inject;

public class ArticleParse extends Operation<Void>
{
	//----------------------------------------------------------------------------------------------
	// Instance Data Members
	//----------------------------------------------------------------------------------------------

	private Article _article;
	/**
	 * Passed to readArticleFolioXml to choose how the article is read.
	 */
	boolean _isRightBinding = false;
	
	//----------------------------------------------------------------------------------------------
	// Constructor
	//----------------------------------------------------------------------------------------------

	/**
	 * Constructor for parsing.
	 * 
	 * @param article
	 *            Article
	 */
	public ArticleParse(final Article article, boolean isRightBinding)
	{
		super(true);
		_article = article;
		_isRightBinding = isRightBinding;
		// Sets the article as this operation's owner, tying the operation to that article.
		setOwner(_article);
	}

	// Inject members.
	@Inject FileUtils _fileUtils;
	@Inject FolioXmlReader _folioXmlReader;
	@Inject PersistenceManager _persistenceManager;
	@Inject StreamFactory _streamFactory;

	@Override
	public void doWork() throws FileNotFoundException,
			URISyntaxException,
			FolioReaderException,
			Throwable
	{
		try {
			File articleRoot = _article.getRoot();
			// Builds the manifest path from the article root. For example, a root of "/data/a1"
			// gives "/data/a1/Folio.xml" on a system that uses '/' as the separator.
			File manifest = _fileUtils.createFile(articleRoot.getAbsolutePath() + File.separatorChar + "Folio.xml");
	    InputStream folioFileStream = _streamFactory.createFileInputStream(manifest);
	
	    ArticleDescriptor desc = _folioXmlReader.readArticleFolioXml(folioFileStream, articleRoot, _isRightBinding);
			// Passes the operation's _key to updateWith together with the parsed descriptor.
			_article.updateWith(_key, desc);
		}
		catch (final FileNotFoundException e)
		{
			DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Article manifest was not found %s", new Object[]{null});
			// The exception is rethrown after logging, so the failure still reaches whatever runs
			// doWork; a FolioReaderException is handled the same way below.
			throw e;
		}
		catch (FolioReaderException e)
		{
			DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Exception thrown while reading folio.");
			throw e;
		}
	}
}
