/*
 * Supplies a fresh VacationModel on each newInstance call, as a ModelFactory.
 */
package ch.ireport.app.factories;

import ch.ireport.app.models.VacationModel;

public class VacationModelFactory implements ModelFactory<VacationModel> {

    @Override
    public VacationModel newInstance() {
        return new VacationModel();
    }
}
