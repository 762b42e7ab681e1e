function init() {
    ["Ann", "Bob"].forEach(function (name) { DB.customer.create({name: name}).save(); });
    view.customers = DB.customer.all().orderBy("name");
    view.log = "";
}
function save() { view.log += "saved "; }
function first() { view.log += "first "; }
function opened(customer) { view.log += "opened " + customer.name + " "; }
function dropped(customer) { view.log += "dropped " + customer.name + " "; }
function scanned(text) { view.log += "scanned " + text + " "; }
