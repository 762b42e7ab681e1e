function save() {
    view.customer.save();
    return dismiss();
}
