package is.today.restaurants.model.vo;

import java.io.Serializable;

/**
 * Description of a section. This class does not contain any downloading or installation data!
 * Implemented as POJO data holder class.
 */
public class SectionDescriptor implements Serializable {

    /**
     * Both fields stay null until set.
     */
    public String  name          = null;

    public Integer serverVersion = null;

}
