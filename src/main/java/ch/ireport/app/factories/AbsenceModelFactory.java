/*
 * Supplies a fresh AbsenceModel on every newInstance call, through the ModelFactory interface.
 */
package ch.ireport.app.factories;

import ch.ireport.app.models.AbsenceModel;

public class AbsenceModelFactory implements ModelFactory<AbsenceModel> {

    @Override
    public AbsenceModel newInstance() {
        return new AbsenceModel();
    }
}
