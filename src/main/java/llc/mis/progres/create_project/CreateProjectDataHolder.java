/*
 * Bundles the project being created with the unconfirmed stages chosen for it; the stage list
 * always starts empty.
 */
package llc.mis.progres.create_project;

import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.db.models.ReProject;

public class CreateProjectDataHolder {
    public ReProject project;
    public List<ReStageUnconfirmed> unconfirmedStages;

    public CreateProjectDataHolder(ReProject project) {
        this.project = project;
        unconfirmedStages = new ArrayList<>();
    }
}
