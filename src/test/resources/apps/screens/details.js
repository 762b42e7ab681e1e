function done() { return dismiss(); }
