package is.today.restaurants.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import is.today.restaurants.model.vo.ArticleDescriptor;
import is.today.restaurants.model.vo.ArticleInstallationDescriptor;
import is.today.restaurants.persistence.PersistenceManager;
import is.today.restaurants.signal.collection.SignalingMap;
import is.today.restaurants.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

/**
 * This class represents the parts of a Folio that are not Articles.
 */
@DatabaseTable
public class OtherFolioPart extends FolioPart<OtherFolioPart> {
	
	@Inject
	static PersistenceManager _persistenceManager;
	
	/**
	 * Static and shared by all instances. Set through the static _persistenceManager on first use.
	 */
	static Dao<OtherFolioPart, String> _dao = null;
	
	public static Dao<OtherFolioPart, String> getDao() throws SQLException {
		if(_dao == null) {
			// _persistenceManager must have been statically injected before the first call.
			_dao = _persistenceManager.createDao(OtherFolioPart.class);
		}
		return _dao;
	}
	
    /**
     * Needed by Ormlite.
     */
    @SuppressWarnings("unused")
	OtherFolioPart() {
        // Leaves folio and section marked unloaded, so both are queried on first access.
        super();
    }
    
    /**
     * Creates a new part from a descriptor.
     * 
     * @param descriptor A descriptor for the part.
     * @param folio The folio to which this part belongs.
     */
    @SuppressWarnings("unused")
	OtherFolioPart(ArticleDescriptor descriptor, Folio folio) {
    	// See FolioPart for details.
        super(NEW_INSTANCE);
        
        // Assigned directly rather than through associateFolio, so the folio's parts map is not
        // updated here.
        _folio = folio;
        
        _id = descriptor.id;
        _serverId = descriptor.serverId;

        _currentServerVersion = safeAssign(descriptor.serverVersion);
        _downloadSize = safeAssign(descriptor.downloadSize);
        _uncompressedSize = safeAssign(descriptor.uncompressedSize);
        _md5 = descriptor.md5;
        _downloadPriority = descriptor.downloadPriority;
        
    	// If the lookup gives null, associateSection leaves the part without a section.
    	if(descriptor.section != null) {
    		associateSection(_folio.getSections().get(descriptor.section), true);
    	} else {
    		// If the descriptor does not contain a section we use the section stored under the empty name
    		associateSection(_folio.getSections().get(""), true);
    	}
    }
    
    /**
     * Registers this instance in the cache for OtherFolioParts.
     */
    @Override
    public void postConstruct()
    {
    	// The part is registered in the OtherFolioPart cache before the superclass step runs.
    	addToCache(OtherFolioPart.class);

    	super.postConstruct();
    }
    
    /**
     * Updates the OtherFolioPart with a descriptor.
     * 
     * @param modificationKey The key for modifying.
     * @param articleDescriptor The descriptor that we want to update with. Must have our ID, otherwise it will throw an exception.
     * @throws IllegalArgumentException Thrown if the descriptor has an ID that does not match our ID. And if the modification
     *             key is invalid.
     */
    @Override
    public boolean updateWith(ModificationKey modificationKey, ArticleDescriptor articleDescriptor)
    {
        if (!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        // Section and folio are read before the write lock is taken, since both getters may query
        // the database.
        Section oldSection = this._getSection();
        String oldSectionName = (oldSection == null ? "" : oldSection.getName());
        SignalingMap<String, Section> sections = _getFolio().getSections();
        Section newSection = null;
        // The section that is being replaced, once a section change has been started.
        Section replacedSection = null;
        
    	_writeLock.lock();
    	
		final List<PropertyChange<OtherFolioPart>> changes = new ArrayList<PropertyChange<OtherFolioPart>>();
		
		try {
			// Snapshot taken before any change, so getCalculatedChanges can report which
			// calculated properties changed.
			final Queue<Object> oldCalculatedPropertyValues = this.getCalculatedPropertyValues();
			
		    // Requires a non-null _id. The exception leaves through the finally block, which
		    // releases the lock.
		    if (!_id.equals(articleDescriptor.id)) {
	        	throw new IllegalArgumentException("An Article cannot be updated with an ArticleDescriptor that has a different ID");
		    }
		    
		    if ((articleDescriptor.serverId != null) && ((_serverId == null) || (!_serverId.equals(articleDescriptor.serverId)))) {
	        	changes.add(new PropertyChange<OtherFolioPart>(this, "serverId", _serverId, articleDescriptor.serverId));
	        	_serverId = articleDescriptor.serverId;
		    }
		    
		    if ((articleDescriptor.serverVersion != null) && (_currentServerVersion != articleDescriptor.serverVersion)) {
	        	changes.add(new PropertyChange<OtherFolioPart>(this, "currentServerVersion", _currentServerVersion, articleDescriptor.serverVersion));
		        _currentServerVersion = articleDescriptor.serverVersion;
		    }
		    
		    if ((articleDescriptor.downloadSize != null) && (_downloadSize != articleDescriptor.downloadSize)) {
	        	changes.add(new PropertyChange<OtherFolioPart>(this, "downloadSize", _downloadSize, articleDescriptor.downloadSize));
		        _downloadSize = articleDescriptor.downloadSize;
		    }
		    
		    if ((articleDescriptor.uncompressedSize != null) && (_uncompressedSize != articleDescriptor.uncompressedSize)) {
	        	changes.add(new PropertyChange<OtherFolioPart>(this, "uncompressedSize", _uncompressedSize, articleDescriptor.uncompressedSize));
		        _uncompressedSize = articleDescriptor.uncompressedSize;
		    }
		    
		    if((articleDescriptor.md5 != null) && ((_md5 == null) || (!_md5.equals(articleDescriptor.md5)))) {
		    	changes.add(new PropertyChange<OtherFolioPart>(this, "md5", _md5, articleDescriptor.md5));
		    	_md5 = articleDescriptor.md5;
		    }
		    
		    if((articleDescriptor.downloadPriority != null) && ((_downloadPriority == null) || !_downloadPriority.equals(articleDescriptor.downloadPriority))) {
		    	changes.add(new PropertyChange<OtherFolioPart>(this, "downloadPriority", _downloadPriority, articleDescriptor.downloadPriority));
		    	_downloadPriority = articleDescriptor.downloadPriority;
		    }
	    	
	        // If a new section is set we must propagate that change to the parts lists of the sections.
	        if((articleDescriptor.section != null) && (!oldSectionName.equals(articleDescriptor.section))) {
	        	replacedSection = oldSection;
	        	newSection = sections.get(articleDescriptor.section);
	        	// false: the parts lists are updated in the finally block, after the lock is
	        	// released.
	        	associateSection(newSection, false);
	        	
	        	changes.add(new PropertyChange<OtherFolioPart>(this, "section", oldSection, newSection));
	        }

	        // Only real changes mark the part unsaved. Calculated changes are added only then.
	        if(!changes.isEmpty()) {
	        	_persisted.set(false);
	        	
	        	changes.addAll(this.getCalculatedChanges(oldCalculatedPropertyValues));
	        	
	        	return true;
	        } else {
	        	return false;
	        }
			
		} finally {
			_writeLock.unlock();
			
			// Done after unlocking, so listeners see parts lists that already match the new
			// section.
			if(replacedSection != null || newSection != null) {
				this.updateSectionParts(replacedSection != null ? replacedSection : newSection);
			}
			if(!changes.isEmpty()) {
				// Dispatched without the write lock held, so listeners can read this part.
				_changedSignal.dispatch(changes);
			}
		}
    }
    
    /**
     * Creates a descriptor from this FolioPart in order to be able to manipulate its properties in a safe way.
     * 
     * @return Descriptor that contains all data from the FolioPart.
     */
    @Override
    public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean includeInstallationFields) {
        // Read before the read lock is taken. A part without a section gives a null section name.
        Section section = this._getSection();
        String sectionName = (section == null ? null : section.getName());
        
        _readLock.lock();
        try {
        	if(this._id == null) {
            	throw new IllegalArgumentException("Invalid OtherFolioPart because its ID is null");
        	}
            ArticleInstallationDescriptor descriptor = new ArticleInstallationDescriptor();
            descriptor.id = this._id;
            descriptor.serverId = this._serverId;
            descriptor.serverVersion = this._currentServerVersion;
            descriptor.downloadSize = this._downloadSize;
            descriptor.uncompressedSize = this._uncompressedSize;
            descriptor.md5 = this._md5;
            descriptor.downloadPriority = this._downloadPriority;
            descriptor.section = sectionName;
            
            if(includeInstallationFields) {
            	//Various installation relevant fields
            	descriptor.root = this._root;
            	descriptor.installedVersion = this._installedVersion;
            	descriptor.isInstalled = this._isInstalled;
            	descriptor.localStorageId = this._localStorageId;
            }
            
            return descriptor;
        } finally {
        	_readLock.unlock();
        }
    }

    /**
     * Returns the root directory, which defaults to a directory named after the ID inside the folio's root.
     */
    @Override
    public File getRoot() {
        if (_root == null) {
            // Cached in _root but _persisted is left unchanged. Example: folio root /data/f1 and
            // ID a2 give /data/f1/a2.
            _root = new File(_getFolio().getRoot().getAbsolutePath() + File.separator + this.getId());
        }
        
		return _root;
    }
    
    /**
     * Sets the root directory for the FolioPart. Must be where the FolioPart is located on the file system.
     * 
     * @param modificationKey The key to validate the operation.
     * @param root The root directory.
     */
    public void setRoot(ModificationKey modificationKey, File root) {
    	if (!validateKey(modificationKey)) {
        	throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
    	
    	_writeLock.lock();
    	try {
	        _root = root;
	        
			_persisted.set(false);
    	} finally {
        	_writeLock.unlock();
        }
    }
    
	@Override
	protected Dao<OtherFolioPart, String> getInternalDao() throws SQLException {
		return getDao();
	}

    @Override
    public int compareTo(FolioPart<?> another) {
    	int superResult = super.compareTo(another);

    	// On a priority tie an OtherFolioPart sorts before an Article.
    	if(superResult == 0 && another instanceof Article) {
    		return -1;
    	} else {
    		return superResult;
    	}
    }
    
    @Override
	public String toString() {
		return "[OtherFolioPart " + this.getId() + "]";
	}
}
