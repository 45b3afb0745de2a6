/*
 * Lists four aggregation modes as plain constants, with no fields or behavior attached here.
 */
package app.data;

public enum AggregateMode {
    SelectedValue,
    HighestValue,
    SumAllQuantities,
    SumHighestValueByQuantity
}
