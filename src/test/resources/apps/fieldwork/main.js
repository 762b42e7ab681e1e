function init() {
    view.customers = DB.customer.all().orderBy("name");
    view.count = view.customers.count();
}

function addCustomer() {
    var customer = DB.customer.create({name: view.new_name, status: "new"});
    customer.save();
    view.new_name = null;
    view.count = DB.customer.all().count();
}

function openCustomer(customer) {
    return link.customer(customer);
}
