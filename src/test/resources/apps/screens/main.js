function init() { view.count = 0; view.answer = ""; }
function ask() { view.answer = confirmDialog("Question", "Go on?", "Go", "Stop") ? "yes" : "no"; }
function tell() { view.answer = "told " + dialog("Note", "Hello there"); }
function browse() { return external.uri("https://example.com/page"); }
function phone() { return external.call("0123456789"); }
function text() { return external.sms("0123456789"); }
function openDetails() { return link.details(); }
function openPlain() { return link.plain(); }
function detailsDone() { view.answer = "details done"; }
function resume(result) { view.answer = "resumed " + result.path + " back " + result.back; }
function increment() { view.count += 1; }
