package is.today.restaurants.model;

import com.j256.ormlite.field.DatabaseField;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.model.vo.ArticleDescriptor;
import is.today.restaurants.model.vo.ArticleInstallationDescriptor;
import is.today.restaurants.model.vo.DownloadPriority;
import is.today.restaurants.utils.FileUtils;
import is.today.restaurants.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Base class for the two types of non-Editions content there is: Article and OtherFolioPart
 * Can only be created from within the package.
 */
public abstract class FolioPart<T> extends ContentImpl<T> implements Comparable<FolioPart<?>> {
    
	
	/**
	 * Not a database column and not guarded by the locks. It starts false on every instance,
	 * including those Ormlite loads.
	 */
	private boolean _readyToBeParsed = false;
	
    /**
     * An ID that is unique within a folio
     */
    @DatabaseField(columnName = "id")
    protected String _id = null ;
    
    /**
     * A new-style server ID to be used with APIs that are aware of in-App Purchases.
     */
    protected String _serverId = null ;
    
    /**
     * While false, _folio holds the object Ormlite built from the folioId column, and _getFolio()
     * replaces it with a full query on first access.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    
    /**
     * Filled by injection. delete() uses it to remove this part's files from disk.
     */
    @Inject
    FileUtils _fileUtils;
    
    /**
     * The folio to which this part belongs.
     */
    @DatabaseField(columnName = "folioId", foreign = true)
    protected Folio _folio = null;
    
    /**
     * Instances built here leave both load flags false, so the folio and section are queried from
     * the database on first access.
     */
    @SuppressWarnings("unused")
    FolioPart() {
        // Needed by Ormlite
    }
    
    /**
     * Same role as _haveLoadedFolio, for _section.
     */
    private AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);
    
    /**
     * Returns the part that is identified by the passed in ID. It searches both Articles and OtherFolioParts since it has no way to
     * know which table contains the specified ID. On the off chance that an ID is used in both spaces the Article will take precedence. 
     * Returns null if no part with the specified ID is found.
     * 
     * @param id The ID of the part to find.
     * @return The part or null if it is not found.
     * @throws SQLException
     */
    public static FolioPart<?> queryForId(String id) throws SQLException {
    	// Articles are searched first, so an ID present in both tables resolves to the Article.
    	FolioPart<?> result = Article.getDao().queryForId(id);
    	
    	if(result == null) {
        	result = OtherFolioPart.getDao().queryForId(id);
        	
        	if(result == null) {
        		result = null;
        	}
    	}
    	
    	return result;
    }
    
    /**
     * The Section to which this part belongs.
     */
    @DatabaseField(columnName = "section", foreign = true)
    protected Section _section = null;
    
    /**
     * For non-free FolioParts, this is the size of the downloaded data. For free things, this is always 0. Also, the download size is
     * the size after compression which is different from the uncompressedSize.
     */
    @DatabaseField(columnName = "downloadSize")
    protected long _downloadSize = -1L;
    
    /**
     * When a FolioPart is compressed for download, this value is size of the FolioPart when fully uncompressed.
     */
    @DatabaseField(columnName = "uncompressedSize")
    protected long _uncompressedSize = -1L;
    
    /**
     * The MD5 signature for this item.
     */
    @DatabaseField(columnName = "md5")
    protected String _md5 = null;
    
    /**
     * This article's download priority, useful in sorting items for a download. 
     */
    @DatabaseField(columnName = "downloadPriority")
    protected DownloadPriority _downloadPriority = DownloadPriority.LOW;
    
    /**
     * This construction method is supposed to be used by Article() and OtherFolioPart() only. It will set _haveLoadedFolio and
     * _haveLoadedSection to true to circumvent the loading process.
     * 
     * @param key Ensures that this method can not be called from outside the package.
     */
    public FolioPart(NewInstanceKey key) {
    	super(key);
    	
    	// Parts built in code already hold real Folio and Section objects. Marking them loaded
    	// stops the getters from replacing them with a database query.
    	_haveLoadedFolio.set(true);
    	_haveLoadedSection.set(true);
    }
    
    /**
     * Associates this part with a Section. If updateParts is set to true it will also update the parts lists of the old and
     * the new Section.
     * 
     * @param section The Section to be associated with.
     * @param updateParts True to update the parts lists of the affected Sections.
     */
    public void associateSection(Section section, boolean updateParts) {
        // A null section is ignored here; orphan() is the way to detach a part.
        if (section != null) {
        	Section oldSection = null;
        	boolean update = true;
        	
        	if(_section != null) {
        		// Identity comparison. The same instance means no write, but updateSectionParts
        		// still runs when updateParts is true.
        		if(_getSection() == section) {
        			update = false;
        		} else if(_getSection() != null && updateParts) {
         			// oldSection stays null when updateParts is false, so the old section's parts
         			// list is left untouched.
         			oldSection = _getSection();
        		}
        	}
        	
        	if(update) {
        		_writeLock.lock();
        		try {
            		_section = section;
            		_persisted.set(false);
        		} finally {
        			_writeLock.unlock();
        		}
        	}
            
            // Runs after the write lock is released, so the Section methods it calls run without
            // this part's write lock held.
            if(updateParts) {
            	updateSectionParts(oldSection);
            }
        }
    }
    
    /**
     * This method is used to put the bi-directional relationship between a folio part and a folio in order.
     */
    public void associateFolio(Folio folio) {
    	// Unlike associateSection, this always keeps the folio's parts map in step. A part moving
    	// to another folio is removed from the previous one first.
    	if(folio != null) {
            boolean update = true;
	    	if(_folio != null) {
	    		if(_getFolio() == folio) {
	    			update = false;
	    		} else if(_getFolio() != null) {
	    			// This has to happen before _folio is reassigned, while _getFolio() still
	    			// returns the previous folio.
	    			_getFolio().removePart(this);
	    		}
	    	}
	
	    	if(update) {
	    		_writeLock.lock();
	    		try {
		    		_folio = folio;
	    			_persisted.set(false);
	    		} finally {
	    			_writeLock.unlock();
	    		}
	    	}
	    	
	    	// Guards against adding the part twice when associateFolio is called repeatedly with
	    	// the same folio.
	    	if(!_getFolio().getPartsMap().containsValue(this)) {
	    		_getFolio().addPart(this);
	    	}
    	}
    }
    
    /**
     * Determines whether this FolioPart can be updated, that is, a new state changing operation is allowed and the installed
     * version differs from the current server version.
     * 
     * @returns True if the FolioPart can be updated.
     */
    @Override
    public boolean canUpdate() {
        boolean result = false;
    	
        // Versions are not read at all when a state-changing operation is not allowed.
        if(isNewStateChangingOperationAllowed()) {
        	_readLock.lock();
        	try {
	            result = (_installedVersion != _currentServerVersion);
        	} finally {
            	_readLock.unlock();
            }
        }
        
        return result;
    }
    
    /**
     * Removes the association of this FolioPart with its Section and its Folio.
     */
    public void orphan() {
    	
    	// The part is removed from the section's list before the reference is cleared, because
    	// _getSection() returns null afterwards.
    	if(_getSection() != null) {
	    	_getSection().removePart(this);
	    	
	        _writeLock.lock();
	        try {
		    	_section = null;
				_persisted.set(false);
	        } finally {
	        	_writeLock.unlock();
	        }
    	}
    	
    	if(_getFolio() != null) {
	    	_getFolio().removePart(this);
	    	
	    	_writeLock.lock();
	        try {
		    	_folio = null;
				_persisted.set(false);
	        } finally {
	        	_writeLock.unlock();
	        }
    	}
    }
    
    /**
     * Updates the FolioPart.
     * 
     * @param key The modification key.
     * @param installationDescriptor The descriptor holding the new values, including the installation fields.
     * @return True if the FolioPart was updated, false if not as it already had all values it needed to be set to.
     * @throws IllegalArgumentException If the modification key isn't valid or the descriptor is null.
     */
    public boolean updateInstallationWith(ModificationKey key, ArticleInstallationDescriptor installationDescriptor) {
        // validateKey also accepts the key of the part's Section.
        if (!validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        if (installationDescriptor == null) throw new IllegalArgumentException("Input parameter can not be null");
        
        boolean result = false;
        _writeLock.lock();
        try {
            // The general fields are applied first. result stays true if updateWith changed
            // anything, and the installation fields below can only add to it.
            result = this.updateWith(key, installationDescriptor);
            
            // Update only fields if installationDescriptor contains the new informations
            if (installationDescriptor.installedVersion != null && _installedVersion != installationDescriptor.installedVersion) {
                _installedVersion = installationDescriptor.installedVersion;
                _persisted.set(false);
                result = true;
            }
            if (installationDescriptor.localStorageId != null && _localStorageId != installationDescriptor.localStorageId) {
                _localStorageId = installationDescriptor.localStorageId;
                _persisted.set(false);
                result = true;
            }
            if (installationDescriptor.isInstalled != null && _isInstalled != installationDescriptor.isInstalled) {
                _isInstalled = installationDescriptor.isInstalled;
                _persisted.set(false);
                result = true;
            }    
            
        } finally {
            _writeLock.unlock();
        }
        
        return result;
    }
    
    /**
     * Returns the ID of this FolioPart.
     * 
     * @return ID of this FolioPart.
     */
    public String getId() {
        _readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Returns the server ID of this FolioPart.
     * 
     * @return Server ID of this FolioPart.
     */
    public String getServerId() {
        _readLock.lock();
        try {
            return _serverId;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * @return The download size of the FolioPart.
     */
    @Override
    public long getDownloadSize() {
        _readLock.lock();
        try {
            return _downloadSize;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * For compressed FolioParts.
     * 
     * @return The uncompressed size, that is, the actual size of an installed FolioPart in bytes.
     */
    public long getUncompressedSize() {
        _readLock.lock();
        try {
        	return _uncompressedSize;
        } finally {
        	_readLock.unlock();
        }
    }
    
    /**
     * 
     * @return The MD5 sum of this FolioPart as String.
     */
    public String getMd5() {
        _readLock.lock();
        try {
	    	return _md5;
        } finally {
        	_readLock.unlock();
        }
    }
    
    /**
     * Returns the folio that corresponds to the FolioId in this entity's DB. Queries it from Ormlite if it isn't already
     * available to us.
     */
    public Folio getFolio() {
    	return _getFolio();
    }
    
    /**
     * Returns the Folio that corresponds to the folioId in this entity's DB. Queries the Folio from Ormlite if it is
     * currently unavailable.
     * 
     * @return Returns the Folio or null if no Folio with the specified ID exists in Ormlite.
     */
    protected Folio _getFolio() {
    	// Only one thread runs the query. getAndSet marks the folio loaded before querying, so a
    	// failed query is not retried.
    	synchronized (_haveLoadedFolio) {
			if (!_haveLoadedFolio.getAndSet(true) && _folio != null) {
				try {
					// A null _folio is left as it is; otherwise its ID is taken from
					// the placeholder object.
					_folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
				} catch (SQLException ex) {
					// On failure the error is only logged and _folio keeps the unrefreshed object.
					DpsLog.e(DpsLogCategory.DOWNLOAD, ex,
							"Database exception when getting folio, folioId = %s",
							_folio.getLocalStorageId());
				}
			}
    	}
		
    	_readLock.lock();
    	try {
    		return _folio;
    	} finally {
    		_readLock.unlock();
    	}
    }
    
    /**
     * @return The Section to which this part belongs.
     */
    public Section getSection() {
    	return _getSection();
    }
    
    /**
     * Returns the Section that corresponds to the sectionId in this entity's DB. Queries the
     * Section from Ormlite if it is currently unavailable.
     * 
     * @return The Section or null if no Section exists for the FolioPart in Ormlite.
     */
    protected Section _getSection() {
    	synchronized (_haveLoadedSection) {
			// Same pattern as _getFolio(): flagged loaded before querying, so a failed query is
			// not retried and _section keeps its placeholder.
			if (!_haveLoadedSection.getAndSet(true) && _section != null) {
				try {
					_section = Section.getDao().queryForId(_section.getLocalStorageId());
				} catch (SQLException ex) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, ex,
							"Database exception when getting section, sectionId = %s",
							_section.getLocalStorageId());
				}
			}
    	}
    	
    	_readLock.lock();
    	try {
    		return _section;
    	} finally {
    		_readLock.unlock();
    	}
    }

    /**
     * @return The download priority of the FolioPart.
     */
    public DownloadPriority getDownloadPriority() {
        _readLock.lock();
        try {
	    	return _downloadPriority;
        } finally {
        	_readLock.unlock();
        }
    }
    
    /**
     * Deletes the FolioPart (Article or OtherFolioPart) from the database and removes its files from disk.
     */
    public void delete() throws SQLException {
    	// Capacity 2: at most the temp file and the root directory.
    	List<File> listOfFiles = new ArrayList<File>(2); // List of the two that can exist (if this folio part exists on the disk and as a temp file)
    	_writeLock.lock();
    	try {
    		if(this._tempFile != null && this._tempFile.exists()) {
    			listOfFiles.add(this._tempFile);
    		}
    		
    		if(this._root != null && this._root.exists()) {
    			listOfFiles.add(this._root);
    		}
    		
        	// Remove it from the database.
        	try {
				// A database failure is only logged, so the files below are still deleted.
				unpersist();
			} catch (SQLException e) {
    			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the database", this);
			}
    	} finally {
    		_writeLock.unlock();
    	}
    	
    	// Files are deleted after the write lock is released, so a long recursive delete does not
    	// block readers of this part.
    	for(File file : listOfFiles) {
    		_fileUtils.recursiveDelete(file, null);
    	}
    }
    
    @Override
    public int compareTo(FolioPart<?> another) {
    	int difference = 0;
    	
    	if(another != null && another.getDownloadPriority() != null) {
    		// Reversed order: the other part's priority is compared against ours, so a priority
    		// that compares greater sorts first. A null own priority sorts first.
    		difference = (_downloadPriority == null ? -1 : another.getDownloadPriority().compareTo(_downloadPriority));
    	} else {
    		// If the other part or its priority is null, a part with a priority sorts after it and
    		// two null priorities tie.
    		difference = (_downloadPriority == null ? 0 : 1);
    	}
    	
        return difference;
    }
    
    /**
     * Returns true if the key is valid for this part (through validateKey() of ContentImpl) or for its associated Section.
     */
    @Override
	public boolean validateKey(ModificationKey modificationKey) {
    	_readLock.lock();
    	try {
	    	// Same as super.validateKey(key) || section.validateKey(key). The section is consulted
	    	// only when the part's own check fails; a null section does not validate.
	    	return !(!super.validateKey(modificationKey) && (_getSection() == null || !_getSection().validateKey(modificationKey)));
    	} finally {
    		_readLock.unlock();
    	}
    }
    
    /**
     * Updates the parts lists of the sections. If oldSection is not null and differs from the current section it will remove
     * this part from that section.
     * 
     * @param oldSection The oldSection or null if we do not have a different one.
     */
    protected void updateSectionParts(Section oldSection) {
    	// Remove this part from the parts list of the old section if we have one.
    	if(oldSection != null && oldSection != _getSection()) {
    		// Identity check, so a part is never removed from the section it currently belongs to.
    		oldSection.removePart(this);
    	}
    	
    	// Add this part to the parts list of the section it now belongs to if it exists.
    	if(_getSection() != null) {
    		// Prevents duplicate entries when the part is already in the section's parts map.
    		if(!_getSection().getPartsMap().containsValue(this)) {
    			_getSection().addPart(this);
    		}
    	}
    }
    
    /**
     *  @return True if this part is ready to be parsed.
     */
    public boolean isReadyToBeParsed() {
    	return _readyToBeParsed;
    }

    /**
     * Marks whether this part is ready to be parsed.
     */
	public void setReadyToBeParsed(boolean _readyToBeParsed) {
		this._readyToBeParsed = _readyToBeParsed;
	}

    /**
     * Installation fields are copied only when includeInstallationFields is true.
     */
    public abstract ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean includeInstallationFields);
    
    /**
     * Must return true only if a value changed; updateInstallationWith uses this as the start of
     * its own result.
     */
    public abstract boolean updateWith(ModificationKey modificationKey, ArticleDescriptor descriptor);
}
