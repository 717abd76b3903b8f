// Stand-in for the dispatch server that the Evakuator app reports to: a plain Socket.IO 4 server
// on 127.0.0.1 (port from PORT, default 3000). It prints what the trucks send, and a line typed
// on its standard input sends an order or a callback request to one registered truck:
//   order <truckId> <from> | <to> | <car> | <price>
//   callback <truckId> <clientPhone>
const http = require('http');
const readline = require('readline');
const { Server } = require('socket.io');

const port = Number(process.env.PORT || 3000);
const httpServer = http.createServer();
const io = new Server(httpServer);
const trucks = new Map(); // truck id -> its socket
let nextId = 1;

io.on('connection', (socket) => {
  socket.on('truck_register', (truck) => {
    trucks.set(truck.id, socket);
    console.log('truck_register', JSON.stringify(truck));
  });
  socket.on('location_update', (update) => console.log('location_update', JSON.stringify(update)));
  socket.on('disconnect', () => {
    for (const [id, s] of trucks) if (s === socket) trucks.delete(id);
  });
});

readline.createInterface({ input: process.stdin }).on('line', (line) => {
  const [command, truckId, ...rest] = line.trim().split(/\s+/);
  const socket = trucks.get(truckId);
  if (!socket || (command !== 'order' && command !== 'callback')) {
    console.log(`registered: ${[...trucks.keys()].join(', ') || 'none'}`);
    console.log('commands: order <truckId> <from> | <to> | <car> | <price>; callback <truckId> <clientPhone>');
    return;
  }
  const id = String(nextId++);
  if (command === 'order') {
    const [from, to, car, price] = rest.join(' ').split('|').map((part) => part.trim());
    socket.emit('new_order', { id, from, to, car, price: Number(price) });
  } else {
    socket.emit('callback_request', { id, clientPhone: rest.join(' ') });
  }
  console.log(`sent ${command} ${id} to ${truckId}`);
});

httpServer.listen(port, '127.0.0.1', () => console.log(`dispatch server on http://127.0.0.1:${port}`));
