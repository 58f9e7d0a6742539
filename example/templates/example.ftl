Rendered: ${formatUkDate(day)} is ${formatDate(day, false)}; now is ${formatDate(now)}.
