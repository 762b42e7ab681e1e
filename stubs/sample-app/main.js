function init() {
    view.visits = DB.visit.all().orderBy("-day");
}

function addVisit() {
    DB.visit.create({place: view.place, day: new Day()}).save();
    view.place = null;
}
